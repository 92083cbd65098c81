/*
 * Lazily created singleton over the "rm_session" preferences, holding the auth token, the user
 * profile JSON and the checkout coordinates. A non-empty token means logged in. Coordinates are
 * saved as strings and read back through storedDouble, with NaN for missing or unreadable values.
 * logout removes every key and empties CartStore.
 */
package com.melvora.userapp.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** Stores the auth token, the user profile and the checkout location in the rm_session preferences. */
public final class SessionManager {
    private static SessionManager instance;
    private final SharedPreferences prefs;
    private SessionManager() { prefs = App.ctx().getSharedPreferences("rm_session", Context.MODE_PRIVATE); }
    public static SessionManager get(){ if(instance==null) instance=new SessionManager(); return instance; }
    public String token(){ return prefs.getString("token", ""); }
    /**
     * login(null, ...) stores "", so it counts as logged out.
     */
    public boolean logged(){ return !token().isEmpty(); }
    public void login(String token, JSONObject user){
        prefs.edit().putString("token", token == null ? "" : token)
                .putString("user", user == null ? "{}" : user.toString()).apply();
    }
    public JSONObject user(){
        // A missing or unparseable profile reads as an empty object.
        try { return new JSONObject(prefs.getString("user", "{}")); } catch(Exception e){ return new JSONObject(); }
    }
    public void saveUser(JSONObject user){ prefs.edit().putString("user", user == null ? "{}" : user.toString()).apply(); }

    /**
     * Strings keep the full double value, which a float preference would round.
     */
    public void saveCheckoutLocation(double latitude, double longitude, float accuracyMeters) {
        prefs.edit()
                .putString("checkout_latitude", String.valueOf(latitude))
                .putString("checkout_longitude", String.valueOf(longitude))
                .putString("checkout_accuracy", String.valueOf(accuracyMeters))
                .apply();
    }

    /**
     * A string value is parsed ("12.5" gives 12.5), and an unparseable one gives NaN. A missing
     * key or a non-string value falls through to getFloat, which returns a stored float or NaN if
     * absent; any other type gives NaN.
     */
    private double storedDouble(String key) {
        try {
            String value = prefs.getString(key, null);
            if (value != null) return Double.parseDouble(value);
        } catch (ClassCastException ignored) {
            // Value is not stored as a string; try reading it as a float below.
        } catch (NumberFormatException ignored) {
            return Double.NaN;
        }
        try { return prefs.getFloat(key, Float.NaN); } catch (ClassCastException ignored) { return Double.NaN; }
    }

    public double checkoutLatitude() { return storedDouble("checkout_latitude"); }
    public double checkoutLongitude() { return storedDouble("checkout_longitude"); }
    public float checkoutAccuracy() {
        double value = storedDouble("checkout_accuracy");
        // NaN and infinities both come back as Float.NaN.
        return Double.isFinite(value) ? (float) value : Float.NaN;
    }

    /**
     * Missing values read as NaN and fail here, as do coordinates outside ±90 latitude or ±180
     * longitude.
     */
    public boolean hasCheckoutLocation() {
        double lat = checkoutLatitude();
        double lon = checkoutLongitude();
        return Double.isFinite(lat) && Double.isFinite(lon) &&
                lat >= -90d && lat <= 90d && lon >= -180d && lon <= 180d;
    }

    public void clearCheckoutLocation() {
        prefs.edit()
                .remove("checkout_latitude")
                .remove("checkout_longitude")
                .remove("checkout_accuracy")
                .apply();
    }

    /**
     * clear() also removes the checkout location, and the cart is emptied too.
     */
    public void logout(){ prefs.edit().clear().apply(); CartStore.clear(); }
}
