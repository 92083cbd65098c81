/*
 * Shows the signed-in user's cart and lets them go to checkout only after the server has priced it
 * for a fresh device location. Each load() first draws the locally stored cart with local totals.
 * It then gets a location fix (asking for permission if needed) and posts the items plus
 * coordinates to cart/validate. A successful reply replaces the stored cart and the subtotal,
 * delivery and total fields, and render() redraws from those shared fields. The validationRound
 * counter makes sure only the reply to the latest load() is applied. The locationReadyForCheckout
 * flag decides whether the checkout button works.
 */
package com.melvora.userapp.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvora.userapp.api.ApiClient;
import com.melvora.userapp.util.CartStore;
import com.melvora.userapp.util.ImageLoader;
import com.melvora.userapp.util.LiveLocationHelper;
import com.melvora.userapp.util.SessionManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CartActivity extends BaseActivity {

    /**
     * Request code for the location permission prompt; onRequestPermissionsResult only acts on
     * results that carry this code.
     */
    private static final int LOCATION_REQUEST = 1801;

    /**
     * Only shown to the user as a line in the bill summary.
     */
    private static final int REQUIRED_LOCATION_ACCURACY_METERS = 250;

    LinearLayout list;
    TextView bill;
    TextView checkoutButton;

    /**
     * Bill amounts read by render(): load() sets them from the local cart, then a successful
     * cart/validate reply overwrites them.
     */
    double subtotal = 0;
    double delivery = 0;
    double total = 0;
    /**
     * Per-restaurant subtotal and delivery groups from the last accepted validation; load() resets
     * it to empty so stale groups are not shown.
     */
    JSONArray currentRestaurants = new JSONArray();

    /**
     * NaN means there is no usable fix yet; load() checks that both coordinates are finite to
     * decide whether to reuse them or fetch a new location.
     */
    double liveLat = Double.NaN;
    double liveLon = Double.NaN;

    /**
     * Accuracy of the last fix in metres, shown in the summary; NaN shows the waiting text
     * instead.
     */
    float liveAccuracy = Float.NaN;

    /**
     * True only after the server has accepted the cart for the current location; it enables the
     * checkout button and is checked again inside its click handler.
     */
    boolean locationReadyForCheckout = false;

    /** Counts load() calls; a cart/validate reply from an earlier round is dropped. */
    int validationRound = 0;

    /**
     * build is handed to requireLogin rather than called directly.
     */
    @Override public void onCreate(Bundle b){ super.onCreate(b); requireLogin(this::build); }

    @Override protected void onRealtimeTick() {
        // No polling here: cart prices/availability are validated when this authenticated
        // screen is opened.
    }

    /**
     * Sets up the page, toolbar, scrolling list and bottom navigation, then starts the first load.
     */
    private void build(){
        page=root(); setContentView(page);
        toolbar("My Cart",true);
        ScrollView s=scroll();
        list=vertical();
        list.setPadding(dp(16),dp(12),dp(16),dp(24));
        // Height 0 with weight 1 lets the scroll area take all space left above the bottom
        // navigation.
        s.addView(list); page.addView(s,new LinearLayout.LayoutParams(-1,0,1f));
        bottomNav(page,2);
        load();
    }

    private void requestLocationAndLoad() {
        // Without fine location, both permissions are requested and nothing is validated yet;
        // onRequestPermissionsResult calls load() again once the user grants them.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, LOCATION_REQUEST);
            return;
        }

        LiveLocationHelper.getFresh(this, new LiveLocationHelper.Callback() {
            // Stores the fix in the fields and the session, redraws so the new accuracy appears,
            // then validates. loadWithLocation reads the current validationRound, so this callback
            // does not start a new round.
            @Override public void onSuccess(double latitude, double longitude, float accuracy) {
                liveLat = latitude;
                liveLon = longitude;
                liveAccuracy = accuracy;
                SessionManager.get().saveCheckoutLocation(latitude, longitude, accuracy);

                // Show the fresh accuracy to the user, then validate cart/delivery.
                render(CartStore.items(), Double.NaN);
                loadWithLocation();
            }

            @Override public void onError(String message) {
                // Location failed, so checkout stays blocked and the message is shown as a toast.
                locationReadyForCheckout = false;
                updateCheckoutButton();
                toast(message);
            }
        });
    }

    /**
     * Starts a new validation round for the current cart and location.
     */
    private void load(){
        // Bumping the round before any early return makes every reply still in flight from an
        // earlier round stale.
        validationRound++;
        JSONArray local = CartStore.items();
        // An empty cart shows the empty state, and no request is sent.
        if(local.length() == 0){ showEmpty(); return; }

        // Do not allow checkout until backend has validated the live cart for the fresh location.
        locationReadyForCheckout = false;

        // Render the local cart first, then replace these values with the backend-validated totals.
        subtotal = localSubtotal(local);
        delivery = 0;
        total = subtotal;
        currentRestaurants = new JSONArray();
        // NaN distance hides the distance line until the server supplies one.
        render(local, Double.NaN);

        if (Double.isFinite(liveLat) && Double.isFinite(liveLon)) {
            loadWithLocation();
        } else {
            requestLocationAndLoad();
        }
    }

    /**
     * Sums price times quantity, skipping non-object entries. Quantity is floored at 1, so price
     * 120 with qty 0 adds 120 and with qty 3 adds 360.
     */
    private double localSubtotal(JSONArray items) {
        double sum = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject x = items.optJSONObject(i);
            if (x == null) continue;
            sum += x.optDouble("price", 0) * Math.max(1, x.optInt("qty", 1));
        }
        return sum;
    }

    /**
     * Posts the stored cart and the current coordinates for validation. On success it replaces the
     * stored cart and all bill fields from the reply.
     */
    private void loadWithLocation(){
        JSONArray local = CartStore.items();
        if(local.length() == 0){ showEmpty(); return; }

        Map<String,String> params = new HashMap<>();
        params.put("items", CartStore.apiItems().toString());
        params.put("latitude", String.valueOf(liveLat));
        params.put("longitude", String.valueOf(liveLon));

        // The round is captured when the request is sent and compared when the reply arrives.
        int round = validationRound;
        ApiClient.post("cart/validate", params, (ok, response, error) -> {
            // A later load() has changed the cart or location since this request was sent.
            if(round != validationRound) return;
            if(!ok) {
                locationReadyForCheckout = false;
                updateCheckoutButton();

                // A null error is treated as empty text, so the generic toast message is used.
                String cleanError = error == null ? "" : error.trim();
                // Any error containing the phrase, in any letter case, opens a blocking dialog
                // instead of a toast; Locale.ROOT keeps the upper-casing independent of the device
                // language.
                boolean deliveryNotPossible = "DELIVERY NOT POSSIBLE".equalsIgnoreCase(cleanError)
                        || cleanError.toUpperCase(Locale.ROOT).contains("DELIVERY NOT POSSIBLE");

                if(deliveryNotPossible) {
                    new AlertDialog.Builder(this)
                            .setTitle("Delivery Not Possible")
                            .setMessage("DELIVERY NOT POSSIBLE")
                            .setCancelable(false)
                            .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                            .show();
                } else {
                    toast(cleanError.isEmpty() ? "Unable to validate delivery location." : cleanError);
                }
                return;
            }

            JSONObject data = response.optJSONObject("data");
            // A reply without a "data" object leaves checkout disabled.
            if(data == null) {
                locationReadyForCheckout = false;
                updateCheckoutButton();
                toast("Invalid cart response.");
                return;
            }

            // Prefer the validated rows under "data", then top-level "items", else an empty list.
            JSONArray items = data.optJSONArray("items");
            if(items == null) items = response.optJSONArray("items");
            if(items == null) items = new JSONArray();
            // Stores the server's rows so later CartStore.items() calls, such as the next load(),
            // see the validated cart.
            CartStore.replaceValidated(items);

            subtotal = data.optDouble("subtotal", 0);
            delivery = data.optDouble("delivery", 0);
            // If "total" is missing, it falls back to subtotal plus delivery, for example 300 + 40
            // = 340.
            total = data.optDouble("total", subtotal + delivery);
            JSONArray groups = data.optJSONArray("restaurants");
            currentRestaurants = groups == null ? new JSONArray() : groups;
            // Only set after the bill fields are filled, so the render below draws an enabled
            // button.
            locationReadyForCheckout = true;

            // Redraw the cart summary after the backend has finished the live location check.
            render(items, data.optDouble("delivery_distance_km", Double.NaN));
        });
    }


    /**
     * Updates the button already on screen without a full redraw. It does nothing before the first
     * render(), when checkoutButton is still null.
     */
    private void updateCheckoutButton() {
        if(checkoutButton == null) return;
        checkoutButton.setText(locationReadyForCheckout ? "PROCEED TO CHECKOUT" : "PLEASE WAIT");
        checkoutButton.setEnabled(locationReadyForCheckout);
        checkoutButton.setAlpha(locationReadyForCheckout ? 1f : 0.6f);
    }

    /**
     * Clears and rebuilds the whole list from items and the current bill fields. A non-finite
     * distanceKm omits the distance line.
     */
    void render(JSONArray items, double distanceKm){
        list.removeAllViews();

        // Header without overlapping title and refresh icon
        LinearLayout hd = new LinearLayout(this);
        hd.setGravity(Gravity.CENTER_VERTICAL);
        TextView h=title("Your items");
        hd.addView(h, new LinearLayout.LayoutParams(0, dp(52), 1));

        ImageButton r=new ImageButton(this);
        r.setImageResource(android.R.drawable.ic_popup_sync);
        r.setColorFilter(ORANGE, PorterDuff.Mode.SRC_IN);
        r.setScaleType(ImageView.ScaleType.CENTER);
        r.setPadding(dp(9),dp(9),dp(9),dp(9));
        r.setContentDescription("Reload cart");
        r.setBackground(rounded(Color.WHITE, 10));
        r.setElevation(dp(2));
        LinearLayout.LayoutParams reloadLp=new LinearLayout.LayoutParams(dp(48), dp(48));
        reloadLp.gravity=Gravity.CENTER_VERTICAL;
        reloadLp.setMargins(dp(6), dp(2), 0, dp(2));
        hd.addView(r, reloadLp);
        // Clearing the fix makes load() fetch a fresh location before validating again.
        r.setOnClickListener(v->{
            liveLat = Double.NaN;
            liveLon = Double.NaN;
            liveAccuracy = Float.NaN;
            load();
        });

        LinearLayout.LayoutParams headerLp=new LinearLayout.LayoutParams(-1, dp(52));
        headerLp.setMargins(0,0,0,dp(10));
        list.addView(hd, headerLp);

        for(int i=0;i<items.length();i++){
            JSONObject x=items.optJSONObject(i);
            if(x!=null) list.addView(row(x));
        }

        LinearLayout summary=card();
        summary.setPadding(dp(16),dp(16),dp(16),dp(16));

        TextView bh=tv("Bill summary",18,DARK);
        bh.setTypeface(null,Typeface.BOLD);
        summary.addView(bh,new LinearLayout.LayoutParams(-1,dp(32)));

        summary.addView(line("Item total", CartStore.money(subtotal), DARK));
        summary.addView(line("Delivery fee", CartStore.money(delivery), DARK));
        TextView tt=tv("Total   "+CartStore.money(total),21,ORANGE);
        tt.setTypeface(null,Typeface.BOLD);
        summary.addView(tt,new LinearLayout.LayoutParams(-1,dp(44)));

        // Two decimals in US format, for example 3.456 is shown as "3.46 km".
        if(Double.isFinite(distanceKm)){
            TextView dt=tv(String.format(Locale.US,"Farthest restaurant distance   %.2f km", distanceKm),14,MUTED);
            dt.setTypeface(null,Typeface.BOLD);
            summary.addView(dt,new LinearLayout.LayoutParams(-1,dp(38)));
        }

        TextView requiredAccuracy=tv(String.format(Locale.US,"Required location accuracy   ≤ %d metres", REQUIRED_LOCATION_ACCURACY_METERS),13,DARK);
        summary.addView(requiredAccuracy,new LinearLayout.LayoutParams(-1,dp(30)));

        String currentAccuracyText = Float.isFinite(liveAccuracy)
                ? String.format(Locale.US,"Current location accuracy   %.0f metres", liveAccuracy)
                : "Current location accuracy   Waiting for location…";
        TextView currentAccuracy=tv(currentAccuracyText,13,MUTED);
        summary.addView(currentAccuracy,new LinearLayout.LayoutParams(-1,dp(30)));

        // Per-restaurant lines appear only when the last accepted reply had groups; load() empties
        // them for each new round.
        if(currentRestaurants != null && currentRestaurants.length() > 0){
            TextView rh=tv("Restaurant-wise delivery",15,DARK);
            rh.setTypeface(null,Typeface.BOLD);
            summary.addView(rh,new LinearLayout.LayoutParams(-1,dp(32)));

            for(int i=0;i<currentRestaurants.length();i++){
                JSONObject g=currentRestaurants.optJSONObject(i);
                if(g==null) continue;

                String rn=g.optString("restaurant_name","Restaurant");
                double gd=g.optDouble("delivery",0);
                double gs=g.optDouble("subtotal",0);
                String line=rn+"   •   "+CartStore.money(gs)+"   •   Delivery "+CartStore.money(gd);

                TextView gt=tv(line,13,MUTED);
                gt.setMaxLines(2);
                summary.addView(gt,new LinearLayout.LayoutParams(-1,dp(40)));
            }
        }

        // A new button is created on every render; updateCheckoutButton works on whichever one was
        // created last.
        checkoutButton = button(locationReadyForCheckout ? "PROCEED TO CHECKOUT" : "PLEASE WAIT",
                locationReadyForCheckout ? ORANGE : 0xFFBDBDBD,
                Color.WHITE);
        checkoutButton.setEnabled(locationReadyForCheckout);
        checkoutButton.setAlpha(locationReadyForCheckout ? 1f : 0.6f);
        summary.addView(checkoutButton,new LinearLayout.LayoutParams(-1,dp(52)));
        // The flag is checked again on click, in case it changed after the button was drawn.
        checkoutButton.setOnClickListener(v -> {
            if(locationReadyForCheckout) open(CheckoutActivity.class);
        });

        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);
        lp.setMargins(0,dp(8),0,0);
        list.addView(summary,lp);
    }

    /**
     * Puts name and value in one single-line text, separated by a fixed run of spaces.
     */
    TextView line(String name,String value,int col){
        TextView t=tv(name+"                                      "+value,14,col);
        t.setSingleLine(true);
        return t;
    }

    /**
     * Builds one cart card with image, name, unit price, line total and the minus/plus quantity
     * buttons.
     */
    View row(JSONObject x){
        LinearLayout c=card();
        c.setOrientation(LinearLayout.HORIZONTAL);

        ImageView im=image(82,82);
        ImageLoader.load(x.optString("image"),im);
        c.addView(im,new LinearLayout.LayoutParams(dp(82),dp(82)));

        LinearLayout info=vertical();
        info.setPadding(dp(10),0,dp(4),0);

        TextView n=tv(x.optString("name","Food"),15,DARK);
        n.setTypeface(null,Typeface.BOLD);
        info.addView(n,new LinearLayout.LayoutParams(-1,dp(28)));

        double price=x.optDouble("price",0);
        int q=x.optInt("qty",1);

        info.addView(tv(CartStore.money(price)+" each",12,MUTED),
                new LinearLayout.LayoutParams(-1,dp(26)));

        // Line total uses the raw qty, unlike localSubtotal which floors it at 1.
        info.addView(tv("Line total  "+CartStore.money(q*price),13,ORANGE),
                new LinearLayout.LayoutParams(-1,dp(26)));

        c.addView(info,new LinearLayout.LayoutParams(0,dp(82),1));

        LinearLayout qb=new LinearLayout(this);
        qb.setGravity(Gravity.CENTER);

        TextView minus=button("−",Color.WHITE,ORANGE);
        TextView qv=tv(String.valueOf(q),15,DARK);
        qv.setGravity(Gravity.CENTER);
        TextView plus=button("+",Color.WHITE,ORANGE);

        qb.addView(minus,new LinearLayout.LayoutParams(dp(36),dp(38)));
        qb.addView(qv,new LinearLayout.LayoutParams(dp(30),dp(38)));
        qb.addView(plus,new LinearLayout.LayoutParams(dp(36),dp(38)));
        c.addView(qb,new LinearLayout.LayoutParams(dp(102),dp(42)));

        // The item key is "id", else "food_id", else 0; this value is passed to CartStore.setQty.
        int id=x.optInt("id",x.optInt("food_id",0));

        // Each quantity change clears the location and reloads, so the new cart is validated
        // against a fresh fix.
        minus.setOnClickListener(v->{
            CartStore.setQty(id,q-1);
            liveLat = Double.NaN;
            liveLon = Double.NaN;
            liveAccuracy = Float.NaN;
            load();
        });

        plus.setOnClickListener(v->{
            CartStore.setQty(id,q+1);
            liveLat = Double.NaN;
            liveLon = Double.NaN;
            liveAccuracy = Float.NaN;
            load();
        });

        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(106));
        lp.setMargins(0,0,0,dp(10));
        c.setLayoutParams(lp);

        return c;
    }

    /**
     * Replaces the list with an empty-cart message and a button that opens MainActivity.
     */
    void showEmpty(){
        list.removeAllViews();

        TextView t=tv("🛒",54,ORANGE);
        t.setGravity(Gravity.CENTER);
        list.addView(t,new LinearLayout.LayoutParams(-1,dp(110)));

        TextView h=tv("Your cart is empty",24,DARK);
        h.setGravity(Gravity.CENTER);
        h.setTypeface(null,Typeface.BOLD);
        list.addView(h,new LinearLayout.LayoutParams(-1,dp(42)));

        TextView s=tv("Add delicious food from Home or Categories.",14,MUTED);
        s.setGravity(Gravity.CENTER);
        list.addView(s,new LinearLayout.LayoutParams(-1,dp(42)));

        TextView browseButton=button("BROWSE FOOD",ORANGE,Color.WHITE);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(170),dp(50));
        lp.gravity=Gravity.CENTER;
        list.addView(browseButton,lp);

        browseButton.setOnClickListener(v->open(MainActivity.class));
    }

    /**
     * Replaces the list with the error text and a retry button that clears the fix and reloads.
     */
    void showError(String e){
        list.removeAllViews();

        TextView t=tv("Cart validation failed\n"+e,15,MUTED);
        t.setGravity(Gravity.CENTER);
        list.addView(t,new LinearLayout.LayoutParams(-1,dp(110)));

        TextView retryButton=button("RETRY",ORANGE,Color.WHITE);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(120),dp(48));
        lp.gravity=Gravity.CENTER;
        list.addView(retryButton,lp);

        retryButton.setOnClickListener(v->{
            liveLat = Double.NaN;
            liveLon = Double.NaN;
            liveAccuracy = Float.NaN;
            load();
        });
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, which is fine location, the first permission
        // requested.
        if(requestCode == LOCATION_REQUEST){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                liveLat = Double.NaN;
                liveLon = Double.NaN;
                liveAccuracy = Float.NaN;
                load();
            } else {
                locationReadyForCheckout = false;
                updateCheckoutButton();
                toast("Location permission is required for delivery charge calculation.");
            }
        }
    }
}
