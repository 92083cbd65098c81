/*
 * Keeps the shopping cart as a JSON array string under one key in private shared preferences. Each
 * public change reads the whole array, edits it and writes it back, and these methods are
 * synchronized on the class so such steps do not interleave within the process. Entries are
 * matched by "id", falling back to "food_id". apiItems reduces entries to food_id/qty pairs,
 * replaceValidated swaps in a given list as is, and SessionManager.logout empties the cart through
 * clear.
 */
package com.melvora.userapp.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Cart storage kept in shared preferences under rm_cart_v4. */
public final class CartStore {
    private static final String PREF = "rm_cart_v4";
    private static final String KEY = "items";

    private CartStore() {}

    /**
     * A missing key reads as "[]", and any parse failure returns an empty array, so a corrupt
     * value behaves as an empty cart until the next write replaces it.
     */
    private static JSONArray read(){
        try {
            SharedPreferences sp = App.ctx().getSharedPreferences(PREF, Context.MODE_PRIVATE);
            return new JSONArray(sp.getString(KEY, "[]"));
        } catch (Exception e) { return new JSONArray(); }
    }
    /**
     * apply() updates the in-memory preferences at once and saves to disk in the background, so a
     * read right after sees the new array.
     */
    private static void write(JSONArray a){
        App.ctx().getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, a.toString()).apply();
    }

    public static synchronized JSONArray items(){ return read(); }
    /**
     * Sums quantities, not entries: a missing qty counts as 1 and a negative one as 0, so
     * [{qty:2},{},{qty:-3}] gives 3.
     */
    public static synchronized int count(){
        JSONArray a = read(); int c=0;
        for(int i=0;i<a.length();i++){ JSONObject it=a.optJSONObject(i); if(it!=null) c += Math.max(0, it.optInt("qty",1)); }
        return c;
    }
    public static synchronized void add(JSONObject food, int qty){
        if(food == null) return;
        // The id comes from "id", else "food_id", else 0; foods without a positive id are silently
        // ignored.
        int id = food.optInt("id", food.optInt("food_id", 0));
        if(id <= 0) return;
        try {
            JSONArray a = read();
            boolean found = false;
            for(int i=0;i<a.length();i++){
                JSONObject it = a.optJSONObject(i);
                if(it!=null && it.optInt("id", it.optInt("food_id",0)) == id){
                    // A non-positive qty still adds 1, and the total is capped at 99: qty 98 plus
                    // 5 stores 99.
                    it.put("qty", Math.min(99, Math.max(1, it.optInt("qty",1) + Math.max(1, qty))));
                    found = true; break;
                }
            }
            if(!found){
                JSONObject it = new JSONObject();
                // Only these fields are copied, so extra fields of the food object are not stored.
                String[] keys = {"id","food_id","restaurant_id","category_id","name","description","price","image","restaurant_name"};
                for(String k : keys) if(food.has(k)) it.put(k, food.opt(k));
                // A new entry starts within 1..99: qty 0 stores 1, qty 150 stores 99.
                it.put("qty", Math.min(99, Math.max(1, qty)));
                a.put(it);
            }
            write(a);
        } catch(Exception ignored){}
    }
    /**
     * Rebuilds the array: every entry with a matching id is dropped when qty is 0 or less,
     * otherwise set to qty capped at 99; null entries are dropped as well.
     */
    public static synchronized void setQty(int id, int qty){
        try {
            JSONArray a = read(), out = new JSONArray();
            for(int i=0;i<a.length();i++){
                JSONObject it=a.optJSONObject(i); if(it==null) continue;
                int fid = it.optInt("id", it.optInt("food_id",0));
                if(fid == id){ if(qty <= 0) continue; it.put("qty", Math.min(99, qty)); }
                out.put(it);
            }
            write(out);
        } catch(Exception ignored){}
    }
    public static synchronized void remove(int id){ setQty(id, 0); }
    public static synchronized void clear(){ write(new JSONArray()); }

    /**
     * Each entry becomes {food_id, qty} with qty at least 1, read through the synchronized
     * items().
     */
    public static JSONArray apiItems(){
        JSONArray a = items(), out = new JSONArray();
        try {
            for(int i=0;i<a.length();i++){
                JSONObject it=a.optJSONObject(i); if(it==null) continue;
                JSONObject o = new JSONObject();
                o.put("food_id", it.optInt("id", it.optInt("food_id",0)));
                o.put("qty", Math.max(1, it.optInt("qty",1)));
                out.put(o);
            }
        } catch(Exception ignored){}
        return out;
    }

    /**
     * Non-null objects are stored exactly as given, with no clamping or field filtering; a null
     * argument leaves the cart unchanged.
     */
    public static synchronized void replaceValidated(JSONArray validated){
        if(validated == null) return;
        JSONArray out = new JSONArray();
        for(int i=0;i<validated.length();i++){
            JSONObject it = validated.optJSONObject(i);
            if(it == null) continue;
            out.put(it);
        }
        write(out);
    }

    /**
     * Locale.US keeps the decimal point a dot on every device locale: 12.5 gives "₹12.50".
     */
    public static String money(double v){ return String.format(Locale.US, "₹%.2f", v); }
}
