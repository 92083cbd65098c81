/*
 * Base for Robolectric tests that drive real screens against a local stub shop server. Before each
 * test it takes the shared server, clears its data and drops the session singleton so that the
 * fresh application's preferences are read. After each test it stops the order notifier. Helpers
 * open screens, follow started intents, find and tap views by their text, and read dialogs and
 * toasts. ApiClient answers through the main looper, so await idles that looper and sleeps in
 * turns until a condition holds, giving pool threads time to finish; call, signUp, addAddress and
 * placeOrder set up data through ApiClient itself.
 */
package com.melvora.userapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvora.stubs.ShopServer;
import com.melvora.userapp.api.ApiClient;
import com.melvora.userapp.util.OrderStatusNotifier;
import com.melvora.userapp.util.SessionManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Runs the app against the stub shop API, started once in this JVM and cleared before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {
    /** Near the seeded restaurants. */
    protected static final double HOME_LAT = 25.80, HOME_LON = 87.95;
    protected ShopServer server;
    protected Application app;

    @Before public void startFresh() throws Exception {
        server = ShopServer.shared();
        // Clearing the shared server keeps data from earlier tests out of this one.
        server.reset();
        app = RuntimeEnvironment.getApplication();
        // Each test has a new application; the session singleton must read its preferences.
        Field f = SessionManager.class.getDeclaredField("instance"); f.setAccessible(true); f.set(null, null);
    }

    /**
     * Stopping the notifier keeps work from this test from running on into the next.
     */
    @After public void stopMonitor() { OrderStatusNotifier.stop(); }

    /** Runs the main looper until cond holds, letting background requests answer. */
    protected static void await(BooleanSupplier cond) {
        // A fifteen-second limit on the real clock, because requests run on real threads, not on
        // the looper.
        long end = System.nanoTime() + 15_000_000_000L;
        while (true) {
            // Idling runs posted callbacks, including ApiClient replies, before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.nanoTime() > end) fail("condition not met in time");
            // The short sleep gives background threads time between idles.
            try { Thread.sleep(15); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /**
     * Advances the looper's clock and fires delayed tasks due within ms, such as five-second
     * ticks.
     */
    protected static void later(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    protected static <T extends Activity> T open(Class<T> screen) { return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen)); }
    /**
     * setup takes the activity through create, start, resume and visible.
     */
    protected static <T extends Activity> T open(Class<T> screen, Intent intent) { return Robolectric.buildActivity(screen, intent).setup().get(); }

    /** The screen that activity started last, opened. */
    protected static Activity follow(Activity from) {
        // getNextStartedActivity consumes the intent, so each started screen can be followed only
        // once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", next);
        // The same intent is passed on, so its extras reach the opened screen.
        try { return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next); }
        catch (ClassNotFoundException e) { throw new RuntimeException(e); }
    }

    protected static String startedScreen(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Also consumes the intent; returns null when nothing was started.
        return next == null ? null : next.getComponent().getShortClassName();
    }

    /** Every visible TextView under root, the dialog's too. */
    protected static List<TextView> texts(View root) {
        List<TextView> out = new ArrayList<>();
        // A view that is not visible hides its whole subtree, so gone or invisible children are
        // skipped.
        if (root.getVisibility() != View.VISIBLE) return out;
        if (root instanceof TextView) out.add((TextView) root);
        // Depth-first in child order, so earlier views in the layout come first; EditText is
        // included because it is a TextView.
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    protected static String allText(View root) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : texts(root)) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    protected static String screenText(Activity a) { return allText(a.getWindow().getDecorView()); }

    protected static TextView find(View root, String text) {
        // Matches the whole text exactly and returns the first hit in depth-first order, or null.
        for (TextView t : texts(root)) if (t.getText().toString().equals(text)) return t;
        return null;
    }

    protected static void tap(Activity a, String text) { tap(a.getWindow().getDecorView(), text); }
    protected static void tap(View root, String text) {
        TextView t = find(root, text);
        assertNotNull("no view shows " + text, t);
        t.performClick();
        // Idling after the click runs posted work; network replies still need await.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Dialog dialog() { return ShadowDialog.getLatestDialog(); }
    /**
     * Returns an empty string when no dialog was shown or the last one is no longer showing.
     */
    protected static String dialogText() { Dialog d = dialog(); return d == null || !d.isShowing() ? "" : allText(d.getWindow().getDecorView()); }
    protected static String toast() { return ShadowToast.getTextOfLatestToast(); }

    protected void grantLocation() { shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION); }

    /** A fresh, accurate GPS fix at the given point, as the last known location. */
    protected void gpsAt(double lat, double lon) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Accuracy of 12 m and the current time make the fix both precise and fresh.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(lat, lon, 12f));
    }

    protected static Location fix(double lat, double lon, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lon); l.setAccuracy(accuracy); l.setTime(System.currentTimeMillis());
        return l;
    }

    /** Calls the shop API through the app's own client and waits for the reply. */
    protected static JSONObject call(boolean post, String route, String... kv) {
        Map<String, String> p = new HashMap<>();
        // Arguments are key, value pairs; an unpaired trailing key is ignored.
        for (int i = 0; i + 1 < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
        JSONObject[] reply = new JSONObject[1]; boolean[] done = {false};
        // Keeps the json even when ok is false, so callers also see error replies and may get
        // null.
        ApiClient.Callback cb = (ok, json, err) -> { reply[0] = json; done[0] = true; };
        if (post) ApiClient.post(route, p, cb); else ApiClient.get(route, p, cb);
        await(() -> done[0]);
        return reply[0];
    }

    /** Registers a customer through the API, with the outbox OTP, and signs them in. */
    protected JSONObject signUp(String email) {
        // The phone is derived from the email's hash, so the same email always gives the same
        // number; e.g. a remainder of 12345 gives 100012345 and phone 98100012345.
        JSONObject r = call(true, "auth/register", "name", "Asha Das", "email", email, "phone", "98" + Math.abs(email.hashCode() % 100000000 + 100000000L), "password", "secret1");
        // Registration answers with a challenge; the code the server mailed is then read from the
        // stub's outbox.
        String challenge = r.optJSONObject("data").optString("challenge");
        JSONObject user = call(true, "auth/verify-register-otp", "challenge", challenge, "otp", server.lastOtp(email)).optJSONObject("data");
        // Signs in straight from the verified user's token, without the login screen.
        SessionManager.get().login(user.optString("token"), user);
        return user;
    }

    /** Pays for and places an order of items (JSON [{food_id, qty}]) through the API, as checkout does; its id. */
    protected int placeOrder(int addressId, String items) {
        // Every step sends the same coordinates, near the seeded restaurants.
        String lat = String.valueOf(HOME_LAT), lon = String.valueOf(HOME_LON), address = String.valueOf(addressId);
        String order = call(true, "razorpay/create-order", "items", items, "address_id", address, "latitude", lat, "longitude", lon,
                "currency", "INR", "receipt", "t", "amount", "100").optJSONObject("data").optString("order_id");
        // The stub computes the signature for this order and payment id, so verification accepts
        // it.
        String token = call(true, "razorpay/verify-payment", "razorpay_payment_id", "pay_t", "razorpay_order_id", order,
                "razorpay_signature", server.sign(order, "pay_t")).optJSONObject("data").optString("verification_token");
        // The order is created with the verification token from the step before, and its order id
        // is returned.
        return call(true, "orders/create", "address_id", address, "payment", "ONLINE", "items", items, "latitude", lat, "longitude", lon,
                "comment", "", "razorpay_payment_id", "pay_t", "razorpay_order_id", order, "verification_token", token)
                .optJSONObject("data").optInt("order_id");
    }

    /** A private field of a screen, for state the screen shows nowhere. */
    protected static Object field(Object o, String name) {
        // getDeclaredField looks only in the object's own class, not in its superclasses.
        try { Field f = o.getClass().getDeclaredField(name); f.setAccessible(true); return f.get(o); }
        catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
    }

    /** Saves an address for the signed-in user, default when it is the first. */
    protected int addAddress(double lat, double lon) {
        // is_default is always sent as 1.
        return call(true, "user/addresses", "action", "save", "address_title", "Home", "mobile", "9876543210", "village", "Rasakhowa",
                "post_office", "Rasakhowa", "police_station", "Karandighi", "landmark", "Near the school", "state", "West Bengal",
                "district", "Uttar Dinajpur", "pin", "733201", "latitude", String.valueOf(lat), "longitude", String.valueOf(lon), "is_default", "1")
                .optJSONObject("data").optInt("id");
    }
}
