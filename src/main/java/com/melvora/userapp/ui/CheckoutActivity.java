/*
 * Runs a checkout screen that prices the local cart on the server using the device's location,
 * lets the user pick a saved delivery address, and takes an online payment before creating the
 * order. A GPS fix (liveLat/liveLon, also saved through SessionManager) is shared by cart
 * validation, the address distance check and order creation. Placing an order goes in a fixed
 * chain: gates in placeOrder, then a server-side payment order, then the Checkout sheet, then
 * server verification of the payment result, and only then orders/create. Boolean flags carry
 * state between these asynchronous steps and the activity lifecycle, so they must be reset on
 * every failure path.
 */
package com.melvora.userapp.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melvora.userapp.R;
import com.melvora.userapp.api.ApiClient;
import com.melvora.userapp.util.CartStore;
import com.melvora.userapp.util.LiveLocationHelper;
import com.melvora.userapp.util.OrderStatusNotifier;
import com.melvora.userapp.util.SessionManager;
import com.razorpay.Checkout;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also receives the payment sheet's outcome through PaymentResultWithDataListener, so
 * onPaymentSuccess and onPaymentError are the re-entry points after openRazorpayCheckout.
 */
public class CheckoutActivity extends BaseActivity implements PaymentResultWithDataListener {
    LinearLayout addressBox;
    RadioGroup payment;
    EditText commentInput;
    TextView totalView;
    /**
     * Id of the chosen address; 0 means nothing chosen yet, and loadAddresses then picks the
     * default or first address. It is kept across reloads so a user's choice survives them.
     */
    int selectedAddress = 0;
    /**
     * Last address list from the server, replaced on every loadAddresses reply and searched by id
     * in checkSelectedAddressDistance.
     */
    JSONArray addresses = new JSONArray();
    /**
     * Values from the last cart/validate reply; total also sets the amount in paise sent to
     * razorpay/create-order.
     */
    double subtotal, delivery, total;
    /**
     * NaN means no fix is held; every use checks Double.isFinite on both coordinates before
     * trusting them.
     */
    double liveLat = Double.NaN;
    double liveLon = Double.NaN;
    /**
     * One request code serves both permission requests (from validateCart and placeOrder);
     * onRequestPermissionsResult uses pendingPlaceOrderAfterPermission to tell which flow to
     * resume.
     */
    private static final int LOCATION_REQUEST = 1802;
    /**
     * Cart items captured when the payment order is created and sent unchanged to orders/create
     * after payment, so later cart edits do not alter the paid order.
     */
    private JSONArray pendingPaymentItems = new JSONArray();
    private String pendingComment = "";
    private String pendingRazorpayOrderId = "";
    private int pendingPaymentAmountPaise = 0;
    /**
     * Blocks a second create-order while one payment flow is active; every failure path and the
     * orders/create reply set it back to false.
     */
    private boolean paymentInProgress = false;
    /**
     * Set before the permission dialog or payment sheet covers this screen, so the next onResume
     * does not reload addresses and restart the location check; onResume clears it once used.
     */
    private boolean skipNextResumeAddressRefresh = false;
    private boolean pendingPlaceOrderAfterPermission = false;
    /**
     * Started stops repeated GPS checks for the same selection; Pending makes placeOrder wait;
     * Mismatch makes placeOrder show the popup; PopupShowing keeps that popup from stacking.
     */
    private boolean addressLocationCheckStarted = false;
    private boolean addressLocationMismatch = false;
    private boolean addressLocationCheckPending = false;
    private boolean addressMismatchPopupShowing = false;
    LinearLayout restaurantBreakdown;
    /**
     * A single reusable progress dialog; checkoutProgressMessage is nulled whenever it is hidden
     * so delayed animations know the dialog is gone.
     */
    private Dialog checkoutProgressDialog;
    private TextView checkoutProgressMessage;

    /**
     * The layout is built through requireLogin's callback; until build has run addressBox is null,
     * which onResume uses to skip refreshing.
     */
    @Override public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); requireLogin(this::build); }

    /**
     * On each return to the screen the address check is re-armed: flags are reset, Pending is set
     * so placeOrder waits, and loadAddresses re-runs the distance check. When
     * skipNextResumeAddressRefresh is set, this one resume is consumed without a reload.
     */
    @Override protected void onResume() {
        super.onResume();
        if (addressBox != null) {
            if (skipNextResumeAddressRefresh) {
                skipNextResumeAddressRefresh = false;
                return;
            }
            addressLocationCheckStarted = false;
            addressLocationMismatch = false;
            addressLocationCheckPending = true;
            loadAddresses();
        }
    }

    @Override protected void onRealtimeTick() {
        // The address location check runs only on open/resume, not on each tick.
    }

    /**
     * Builds the address section, payment choice, instruction box and total card, then starts
     * address loading and cart validation; both run asynchronously and independently.
     */
    void build(){
        page=root(); setContentView(page); toolbar("Checkout",true);
        ScrollView sv=scroll(); LinearLayout d=vertical(); d.setPadding(dp(16),dp(12),dp(16),dp(26));

        d.addView(title("Delivery address"), new LinearLayout.LayoutParams(-1,dp(44)));
        addressBox=vertical(); d.addView(addressBox);
        TextView add=outline("+ Add new address");
        d.addView(add,new LinearLayout.LayoutParams(-1,dp(46)));
        add.setOnClickListener(v->open(AddressesActivity.class));

        gap(d,12); d.addView(title("Payment method"),new LinearLayout.LayoutParams(-1,dp(44)));
        // The payment group holds one option, already checked.
        payment=new RadioGroup(this); payment.setOrientation(LinearLayout.VERTICAL); addPay("Online Payment", true); d.addView(payment);
        gap(d,14);
        d.addView(title("Special instructions"),new LinearLayout.LayoutParams(-1,dp(38)));
        commentInput=new EditText(this);
        commentInput.setHint("Example: jhal besi kore deben, besi kore bhajben...");
        commentInput.setTextSize(14); commentInput.setTextColor(DARK); commentInput.setHintTextColor(MUTED);
        commentInput.setGravity(Gravity.START | Gravity.TOP);
        commentInput.setPadding(dp(14),dp(12),dp(14),dp(12));
        commentInput.setMinLines(3); commentInput.setMaxLines(5);
        // Text input that allows several lines and capitalises sentences;
        // createOrderWithLiveLocation trims and caps what is typed here.
        commentInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        commentInput.setBackground(bordered(Color.WHITE,LINE,16));
        d.addView(commentInput,new LinearLayout.LayoutParams(-1,dp(110)));

        gap(d,14);
        LinearLayout bill=card();
        bill.addView(title("Order total"),new LinearLayout.LayoutParams(-1,dp(30)));
        // totalView doubles as the status line: it shows progress and error text until a validated
        // total replaces it.
        totalView=tv("Checking cart…",20,ORANGE);
        totalView.setTypeface(null,Typeface.BOLD);
        bill.addView(totalView,new LinearLayout.LayoutParams(-1,dp(44)));
        restaurantBreakdown=vertical();
        bill.addView(restaurantBreakdown,new LinearLayout.LayoutParams(-1,LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView place=button("PLACE ORDER",ORANGE,Color.WHITE); bill.addView(place,new LinearLayout.LayoutParams(-1,dp(54)));
        place.setOnClickListener(v->placeOrder());
        // Height 0 with weight 1 lets the scroll area take all space left above the bottom
        // navigation.
        d.addView(bill); sv.addView(d); page.addView(sv,new LinearLayout.LayoutParams(-1,0,1)); bottomNav(page,2);
        loadAddresses(); validateCart();
    }
    /**
     * A generated id is needed because RadioGroup tracks its checked child by view id; without it,
     * checking one button would not clear the others.
     */
    void addPay(String name,boolean checked){
        RadioButton b=new RadioButton(this);
        b.setId(View.generateViewId());
        b.setText(name); b.setTextSize(14); b.setTextColor(DARK); b.setPadding(dp(4),0,0,0); b.setChecked(checked);
        payment.addView(b,new RadioGroup.LayoutParams(-1,dp(48)));
    }

    /**
     * Compares a fresh GPS fix with the selected address's stored coordinates and sets the
     * mismatch flag when they differ by more than 300 m. It runs at most once per selection,
     * because Started is set before the fix is requested and only cleared on error, a new
     * selection, a resume or the popup's change button.
     */
    private void checkSelectedAddressDistance() {
        if (addressBox == null || addresses == null || addresses.length() == 0 || selectedAddress <= 0 || addressLocationCheckStarted) return;
        if (isFinishing() || isDestroyed()) return;
        // Without location permission the check is skipped and Pending cleared, so placeOrder is
        // not blocked; placeOrder then asks for permission itself.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            addressLocationCheckPending = false; return;
        }
        JSONObject selected = null;
        // Addresses are matched by their id field, not by list position.
        for (int i = 0; i < addresses.length(); i++) {
            JSONObject item = addresses.optJSONObject(i);
            if (item != null && item.optInt("id") == selectedAddress) { selected = item; break; }
        }
        // An address id no longer in the list (for example after deletion elsewhere) ends the
        // check without a mismatch.
        if (selected == null) { addressLocationCheckPending = false; return; }
        final double addressLat = selected.optDouble("latitude", Double.NaN);
        final double addressLon = selected.optDouble("longitude", Double.NaN);
        // Missing, out-of-range or exactly 0,0 coordinates cannot be compared, so the address
        // counts as matching; an address saved with latitude 0 and longitude 0 is never flagged.
        if (!Double.isFinite(addressLat) || !Double.isFinite(addressLon) || (addressLat == 0.0 && addressLon == 0.0) || addressLat < -90 || addressLat > 90 || addressLon < -180 || addressLon > 180) {
            addressLocationMismatch = false; addressLocationCheckPending = false;
            return;
        }
        // Both flags are set before the asynchronous call so a reload during the fetch does not
        // start a second check and placeOrder keeps waiting.
        addressLocationCheckStarted = true;
        addressLocationCheckPending = true;
        // A reply for an address that is no longer selected leaves the flags to the newer check.
        final int checkedAddress = selectedAddress;
        LiveLocationHelper.getFresh(this, new LiveLocationHelper.Callback() {
            @Override public void onSuccess(double latitude, double longitude, float accuracy) {
                // The fix is kept and saved even when the selection changed meanwhile, so
                // validateCart and placeOrder can reuse it.
                liveLat = latitude; liveLon = longitude;
                SessionManager.get().saveCheckoutLocation(latitude, longitude, accuracy);
                if (checkedAddress != selectedAddress) return;
                float[] result = new float[1];
                // distanceBetween writes metres into result[0]; for example 450 m exceeds 300 and
                // opens the popup, while 250 m clears the flag.
                Location.distanceBetween(latitude, longitude, addressLat, addressLon, result);
                addressLocationMismatch = result[0] > 300f;
                addressLocationCheckPending = false;
                if (addressLocationMismatch) showAddressMismatchPopup();
            }
            // Clearing Started lets the next loadAddresses retry; Mismatch keeps the false value
            // set when the check was re-armed.
            @Override public void onError(String message) {
                if (checkedAddress != selectedAddress) return;
                addressLocationCheckStarted = false;
                addressLocationCheckPending = false;
            }
        });
    }

    /**
     * Shows a non-cancelable dialog about the location not matching the address. Its positive
     * button re-arms the check and opens the address screen, so returning triggers a new
     * comparison. The negative button only closes it, leaving Mismatch true, so placeOrder keeps
     * reopening this popup until a later check clears the flag.
     */
    private void showAddressMismatchPopup() {
        if (!addressLocationMismatch || addressMismatchPopupShowing || isFinishing() || isDestroyed()) return;
        addressMismatchPopupShowing = true;
        new AlertDialog.Builder(this)
                .setTitle("লোকেশন মিলছে না")
                .setMessage("\u0986\u09aa\u09a8\u09be\u09b0 \u09ac\u09b0\u09cd\u09a4\u09ae\u09be\u09a8 \u09b2\u09cb\u0995\u09c7\u09b6\u09a8 \u0993 \u09a0\u09bf\u0995\u09be\u09a8\u09be\u09b0 \u09b2\u09cb\u0995\u09c7\u09b6\u09a8 \u098f\u0995 \u09a8\u09af\u09bc\u0964 \u09a6\u09af\u09bc\u09be \u0995\u09b0\u09c7 \u09a0\u09bf\u0995\u09be\u09a8\u09be\u099f\u09bf \u09ac\u09b0\u09cd\u09a4\u09ae\u09be\u09a8 \u09b2\u09cb\u0995\u09c7\u09b6\u09a8\u09c7 \u09b8\u09c7\u09ad \u0995\u09b0\u09c1\u09a8\u0964")
                .setCancelable(false)
                .setPositiveButton("📍 লোকেশন পরিবর্তন করতে এখানে ক্লিক করুন", (dialog, which) -> {
                    addressMismatchPopupShowing = false;
                    addressLocationCheckStarted = false;
                    open(AddressesActivity.class);
                })
                .setNegativeButton("পরে করব", (dialog, which) -> addressMismatchPopupShowing = false)
                .setOnDismissListener(dialog -> addressMismatchPopupShowing = false)
                .show();
    }

    /**
     * Prices the cart using the best available location, in order: the in-memory fix, the fix
     * saved in SessionManager, and only then a fresh GPS fix. When permission is missing it asks
     * and returns; onRequestPermissionsResult calls back here after a grant. An empty cart stops
     * before any location work.
     */
    void validateCart(){
        JSONArray local=CartStore.items();
        if(local.length()==0){ totalView.setText("Cart is empty"); return; }
        if(Double.isFinite(liveLat) && Double.isFinite(liveLon)) { validateCartWithLocation(); return; }
        if(SessionManager.get().hasCheckoutLocation()){ liveLat=SessionManager.get().checkoutLatitude(); liveLon=SessionManager.get().checkoutLongitude(); validateCartWithLocation(); return; }
        if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED){ requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},LOCATION_REQUEST); return; }
        totalView.setText("Finding current location…");
        // Errors from the location helper end the flow with the helper's message; no server call
        // is made without coordinates.
        LiveLocationHelper.getFresh(this,new LiveLocationHelper.Callback(){ @Override public void onSuccess(double latitude,double longitude,float accuracy){ liveLat=latitude; liveLon=longitude; SessionManager.get().saveCheckoutLocation(latitude,longitude,accuracy); validateCartWithLocation(); } @Override public void onError(String message){ hideCheckoutProgress(); totalView.setText("Location required"); toast(message); } });
    }
    /**
     * Sends the cart items and coordinates to cart/validate. On success the local cart is replaced
     * by the server's validated items and the totals are taken from the reply. When total is
     * absent it falls back to subtotal plus delivery, for example 250 + 30 = 280.
     */
    private void validateCartWithLocation(){
        Map<String,String> p=map("items",CartStore.apiItems().toString()); p.put("latitude",String.valueOf(liveLat)); p.put("longitude",String.valueOf(liveLon));
        ApiClient.post("cart/validate",p,(ok,res,e)->{ if(!ok){ totalView.setText("Cart unavailable"); toast(e); return; }
            JSONObject dat=res.optJSONObject("data"); if(dat==null){ totalView.setText("Invalid cart"); return; }
            // The local cart is only replaced when the reply carries an items array; otherwise
            // local items stay as they are.
            JSONArray serverItems=dat.optJSONArray("items"); if(serverItems!=null) CartStore.replaceValidated(serverItems);
            subtotal=dat.optDouble("subtotal",0); delivery=dat.optDouble("delivery",0); total=dat.optDouble("total",subtotal+delivery);
            totalView.setText("Total  "+CartStore.money(total));
            renderRestaurantBreakdown(dat.optJSONArray("restaurants"));
        });
    }

    /**
     * Redraws one summary row per restaurant group from the validation reply; rows are cleared
     * first so repeated validations do not pile up, and null entries are skipped.
     */
    private void renderRestaurantBreakdown(JSONArray groups){
        if(restaurantBreakdown==null) return;
        restaurantBreakdown.removeAllViews();
        if(groups==null||groups.length()==0) return;
        TextView head=tv("Restaurant-wise order & delivery",14,DARK); head.setTypeface(null,Typeface.BOLD);
        restaurantBreakdown.addView(head,new LinearLayout.LayoutParams(-1,dp(30)));
        for(int i=0;i<groups.length();i++){
            JSONObject g=groups.optJSONObject(i); if(g==null)continue;
            String name=g.optString("restaurant_name","Restaurant");
            double sub=g.optDouble("subtotal",0);
            double del=g.optDouble("delivery",0);
            double tot=g.optDouble("total",sub+del);
            // A delivery charge of zero or less is shown as FREE; for example subtotal 200 and
            // delivery 0 show Delivery: FREE with Total equal to 200 when the group has no total.
            TextView t=tv(name+"\nFood: "+CartStore.money(sub)+"   Delivery: "+(del<=0?"FREE":CartStore.money(del))+"   Total: "+CartStore.money(tot),13,MUTED);
            t.setBackground(rounded(0xFFF7F4F1,12)); t.setPadding(dp(10),dp(8),dp(10),dp(8));
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(66)); lp.setMargins(0,0,0,dp(10));
            restaurantBreakdown.addView(t,lp);
        }
    }

    /**
     * Fetches saved addresses, redraws the cards and then starts the distance check. Both failure
     * and an empty list clear Pending so placeOrder is not left waiting; placeOrder's own address
     * check then stops it with a toast.
     */
    void loadAddresses(){
        ApiClient.runSilently(()->ApiClient.get("user/addresses",map("action","list"),(ok,res,e)->{ if(!ok){ addressLocationCheckPending=false; addressBox.removeAllViews(); addressBox.addView(tv("Unable to load addresses. "+e,14,MUTED)); return; }
            // The reply may carry the list directly under data or inside data.addresses; any other
            // shape is treated as no addresses.
            JSONArray a=res.optJSONArray("data"); if(a==null){ JSONObject d=res.optJSONObject("data"); if(d!=null)a=d.optJSONArray("addresses"); } addresses=a==null?new JSONArray():a; addressBox.removeAllViews();
            if(addresses.length()==0){ addressLocationCheckPending=false; addressBox.addView(tv("No saved address. Add one to continue.",14,MUTED),new LinearLayout.LayoutParams(-1,dp(46))); return; }
            // With nothing selected, the first entry marked is_default = 1 wins; if none is
            // marked, the first entry's id is used.
            if(selectedAddress==0){ for(int i=0;i<addresses.length();i++){ JSONObject x=addresses.optJSONObject(i); if(x!=null&&x.optInt("is_default",0)==1){ selectedAddress=x.optInt("id"); break; } } if(selectedAddress==0&&addresses.optJSONObject(0)!=null)selectedAddress=addresses.optJSONObject(0).optInt("id"); }
            for(int i=0;i<addresses.length();i++){ JSONObject x=addresses.optJSONObject(i); if(x!=null) addressCard(x); }
            // Runs after the cards are drawn, so the check always reads the freshly loaded list
            // and selection.
            checkSelectedAddressDistance();
        }));
    }
    /**
     * Draws one address card with a radio button. The radio is not inside a RadioGroup; its
     * checked state comes only from selectedAddress, so a click re-fetches the list and redraws
     * every card to move the check.
     */
    void addressCard(JSONObject a){
        LinearLayout c=card(); c.setOrientation(LinearLayout.HORIZONTAL);
        RadioButton r=new RadioButton(this);
        r.setChecked(a.optInt("id")==selectedAddress);
        c.addView(r,new LinearLayout.LayoutParams(dp(44),dp(80)));
        LinearLayout text=vertical(); TextView h=tv(a.optString("address_title").isEmpty()?"Delivery address":a.optString("address_title"),16,DARK); h.setTypeface(null,Typeface.BOLD); text.addView(h,new LinearLayout.LayoutParams(-1,dp(28)));
        // optString yields an empty string for absent keys, so a missing part leaves an empty slot
        // between the commas rather than failing.
        String full=a.optString("village")+", "+a.optString("post_office")+", P.S. "+a.optString("police_station")+", "+a.optString("district")+", "+a.optString("state")+" - "+a.optString("pin");
        text.addView(tv(full,12,MUTED),new LinearLayout.LayoutParams(-1,dp(46))); c.addView(text,new LinearLayout.LayoutParams(0,dp(80),1));
        // Tapping the card or its radio does the same thing: select this id, re-arm the location
        // check with Pending set so ordering waits, and reload.
        c.setOnClickListener(v->{
            selectedAddress=a.optInt("id");
            addressLocationCheckStarted=false;
            addressLocationMismatch=false;
            addressLocationCheckPending=true;
            loadAddresses();
        });
        r.setOnClickListener(v->{
            selectedAddress=a.optInt("id");
            addressLocationCheckStarted=false;
            addressLocationMismatch=false;
            addressLocationCheckPending=true;
            loadAddresses();
        });
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(98)); lp.setMargins(0,0,0,dp(8)); addressBox.addView(c,lp);
    }

    /**
     * Shows the non-cancelable progress dialog, or, when it is already showing, only swaps its
     * message. dismissCenterPulse runs first so a different loading indicator is not shown
     * underneath. Exceptions are swallowed so a window problem during a lifecycle change does not
     * crash the flow.
     */
    @SuppressLint("SetTextI18n")
    private void showCheckoutProgress(String message) {
        dismissCenterPulse();
        try {
            if (isFinishing() || isDestroyed()) return;
            if (checkoutProgressDialog != null && checkoutProgressDialog.isShowing()) {
                updateCheckoutProgress(message);
                return;
            }
            checkoutProgressDialog = new Dialog(this);
            checkoutProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            checkoutProgressDialog.setCancelable(false);
            LinearLayout box = vertical();
            box.setGravity(Gravity.CENTER_HORIZONTAL);
            box.setPadding(dp(22), dp(18), dp(22), dp(18));
            box.setBackground(bordered(Color.WHITE, LINE, 24));
            box.setElevation(dp(14));

            LinearLayout iconBox = new LinearLayout(this);
            iconBox.setGravity(Gravity.CENTER);
            iconBox.setBackground(rounded(0xFFFFF1E8, 50));
            ImageView logo = image(56, 56);
            logo.setImageResource(R.drawable.rasoi_mitra_food_app_icon);
            logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            logo.setBackgroundColor(Color.TRANSPARENT);
            iconBox.addView(logo, new LinearLayout.LayoutParams(dp(62), dp(62)));
            box.addView(iconBox, new LinearLayout.LayoutParams(dp(62), dp(62)));

            TextView secureTag = tv("SECURE CHECKOUT", 14, ORANGE);
            secureTag.setGravity(Gravity.CENTER);
            secureTag.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            LinearLayout.LayoutParams tagLp = new LinearLayout.LayoutParams(-1, dp(28));
            tagLp.setMargins(0, dp(10), 0, 0);
            box.addView(secureTag, tagLp);

            checkoutProgressMessage = tv(message == null ? "Please wait…" : message, 17, DARK);
            checkoutProgressMessage.setGravity(Gravity.CENTER);
            checkoutProgressMessage.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            checkoutProgressMessage.setLineSpacing(0f, 1.05f);
            LinearLayout.LayoutParams msgLp = new LinearLayout.LayoutParams(-1, dp(48));
            msgLp.setMargins(0, dp(2), 0, 0);
            box.addView(checkoutProgressMessage, msgLp);

            ProgressBar progress = new ProgressBar(this);
            progress.setIndeterminate(true);
            LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams(dp(34), dp(34));
            pLp.setMargins(0, dp(6), 0, 0);
            box.addView(progress, pLp);

            TextView safeText = tv("Please don't close the app", 12, MUTED);
            safeText.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams safeLp = new LinearLayout.LayoutParams(-1, dp(26));
            safeLp.setMargins(0, dp(5), 0, 0);
            box.addView(safeText, safeLp);

            checkoutProgressDialog.setContentView(box);
            // The transparent background and dim are applied both before and after show; the width
            // of 310 dp is set only after show, when the window has its final attributes.
            Window w = checkoutProgressDialog.getWindow();
            if (w != null) {
                w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
                w.setDimAmount(0.20f);
                w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            checkoutProgressDialog.show();
            Window shown = checkoutProgressDialog.getWindow();
            if (shown != null) {
                shown.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
                shown.setDimAmount(0.20f);
                shown.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                shown.setLayout(dp(310), LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            // Starts slightly shrunk and transparent, then grows to full size and opacity over 220
            // ms.
            box.setAlpha(0f);
            box.setScaleX(0.94f);
            box.setScaleY(0.94f);
            box.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(220).start();
        } catch (Exception ignored) {}
    }

    @SuppressLint("SetTextI18n")
    private void updateCheckoutProgress(String message) {
        if (checkoutProgressMessage == null) return;
        try {
            checkoutProgressMessage.animate()
                    .alpha(0.35f)
                    .setDuration(90)
                    .withEndAction(() -> {
                        // The field is checked again because hideCheckoutProgress may null it
                        // while the fade is running.
                        if (checkoutProgressMessage != null) {
                            checkoutProgressMessage.setText(message == null ? "Please wait…" : message);
                            checkoutProgressMessage.animate().alpha(1f).setDuration(140).start();
                        }
                    })
                    .start();
        } catch (Exception ignored) {
            // If animation fails, the text is set directly and made fully opaque so the message is
            // still readable.
            checkoutProgressMessage.setText(message == null ? "Please wait…" : message);
            checkoutProgressMessage.setAlpha(1f);
        }
    }

    /**
     * Dismisses the dialog if it is showing; the message reference is always dropped in finally so
     * later animations and updates become no-ops.
     */
    private void hideCheckoutProgress() {
        try {
            if (checkoutProgressDialog != null && checkoutProgressDialog.isShowing()) checkoutProgressDialog.dismiss();
        } catch (Exception ignored) {
        } finally {
            checkoutProgressMessage = null;
        }
    }

    @Override protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog window does not outlive the activity.
        hideCheckoutProgress();
        super.onDestroy();
    }

    /**
     * Checks run in a fixed order, each returning early: an address is chosen, the location check
     * has finished, there is no mismatch, and the cart is not empty. Only then is location
     * resolved and payment started. A toast or popup explains each stop.
     */
    void placeOrder(){
        if(selectedAddress<=0){ toast("Please select a delivery address."); return; }
        if(addressLocationCheckPending){ hideCheckoutProgress(); toast("লোকেশন যাচাই হচ্ছে, অনুগ্রহ করে অপেক্ষা করুন।"); return; }
        if(addressLocationMismatch){ showAddressMismatchPopup(); return; }
        JSONArray items=CartStore.apiItems(); if(items.length()==0){ toast("Your cart is empty."); return; }
        // The saved fix is used when no in-memory fix exists, avoiding a new GPS request.
        if((!Double.isFinite(liveLat) || !Double.isFinite(liveLon)) && SessionManager.get().hasCheckoutLocation()){
            liveLat=SessionManager.get().checkoutLatitude();
            liveLon=SessionManager.get().checkoutLongitude();
        }
        // The intent to order is remembered so that a granted permission resumes placeOrder, and
        // the permission dialog's pause must not trigger an address reload.
        if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED){
            pendingPlaceOrderAfterPermission = true;
            skipNextResumeAddressRefresh = true;
            showCheckoutProgress("Checking delivery area…");
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},LOCATION_REQUEST);
            return;
        }
        showCheckoutProgress("Checking delivery area…");
        // With a usable fix, payment starts at once; otherwise a fresh fix is fetched first and
        // saved for later use.
        if(Double.isFinite(liveLat) && Double.isFinite(liveLon)){ updateCheckoutProgress("Starting secure payment…"); createOrderWithLiveLocation(items); return; }
        LiveLocationHelper.getFresh(this,new LiveLocationHelper.Callback(){ @Override public void onSuccess(double latitude,double longitude,float accuracy){ liveLat=latitude; liveLon=longitude; SessionManager.get().saveCheckoutLocation(latitude,longitude,accuracy); updateCheckoutProgress("Starting secure payment…"); createOrderWithLiveLocation(items); } @Override public void onError(String message){ hideCheckoutProgress(); totalView.setText("Location required"); toast(message); } });
    }
    /**
     * Creates the server-side payment order. It refuses to run while another payment flow is
     * active and captures the items and instructions that orders/create will use after payment.
     * Failure texts mentioning a delivery radius or service area open the service-area popup;
     * other errors open the error dialog.
     */
    private void createOrderWithLiveLocation(JSONArray items){
        if(paymentInProgress){ hideCheckoutProgress(); return; }
        if(items==null||items.length()==0){ toast("Your cart is empty."); return; }
        paymentInProgress = true;
        pendingPaymentItems = items;
        // Instructions are trimmed and cut to at most 1000 characters before being stored.
        pendingComment = commentInput == null ? "" : commentInput.getText().toString().trim();
        if(pendingComment.length()>1000) pendingComment=pendingComment.substring(0,1000);
        Map<String,String> p=new HashMap<>();
        p.put("items",items.toString());
        p.put("address_id",String.valueOf(selectedAddress));
        p.put("latitude",String.valueOf(liveLat));
        p.put("longitude",String.valueOf(liveLon));
        p.put("currency","INR");
        p.put("receipt","rmf_"+System.currentTimeMillis());
        // Amount in paise, at least 100.
        long amountPaise = Math.max(100L, Math.round(total * 100.0));
        // For example total 249.50 gives 24950 paise, while a total of 0 (cart not yet priced)
        // still sends 100.
        p.put("amount", String.valueOf(amountPaise));
        updateCheckoutProgress("Starting secure payment…");
        ApiClient.runSilently(()->ApiClient.post("razorpay/create-order",p,(ok,res,e)->{
            if(!ok){
                paymentInProgress = false; hideCheckoutProgress();
                // The match is case-insensitive, so both Delivery Radius and delivery radius route
                // to the service-area popup.
                if(e != null && (e.toLowerCase(Locale.US).contains("delivery radius") || e.toLowerCase(Locale.US).contains("service area"))) showOutsideDeliveryRadiusPopup(res);
                else { totalView.setText("Total  "+CartStore.money(total)); showPaymentErrorDialog("Razorpay Create Order Error", res, e); }
                return;
            }
            // Reads the fields from data when present, otherwise from the top level of the reply.
            JSONObject d=res.optJSONObject("data"); if(d==null)d=res;
            String orderId=d.optString("order_id","").trim();
            String keyId=d.optString("key_id","").trim();
            String currency=d.optString("currency","INR").trim();
            int amount=d.optInt("amount",0);
            // The reply must carry an order id, a key id and at least 100 paise; the amount shown
            // in the sheet is the server's, not the locally computed one.
            if(orderId.isEmpty() || keyId.isEmpty() || amount < 100){
                paymentInProgress = false; hideCheckoutProgress(); totalView.setText("Total  "+CartStore.money(total));
                showPaymentErrorDialog("Invalid Razorpay Order Response", res, "The API response did not contain a valid order_id, key_id or amount (minimum 100 paise).");
                return;
            }
            pendingRazorpayOrderId = orderId;
            pendingPaymentAmountPaise = amount;
            openRazorpayCheckout(orderId, amount, currency.isEmpty() ? "INR" : currency, keyId);
        }));
    }

    /**
     * Builds the options for the Checkout sheet and opens it after a short delay. Any error while
     * building or opening clears paymentInProgress, restores the total text and shows the error
     * dialog, so a new attempt is possible.
     */
    private void openRazorpayCheckout(String orderId, int amountPaise, String currency, String keyId){
        try {
            if(isFinishing() || isDestroyed()){
                paymentInProgress = false;
                return;
            }

            Checkout checkout=new Checkout();
            checkout.setKeyID(keyId);

            JSONObject options=new JSONObject();
            options.put("key",keyId);
            options.put("name","RASOI MITRA FOOD");
            options.put("description","Food Order");
            options.put("order_id",orderId);
            options.put("currency",currency);
            // The amount is passed as a string of paise taken from the server reply.
            options.put("amount",String.valueOf(amountPaise));

            JSONObject theme=new JSONObject();
            theme.put("color","#F4511E");
            options.put("theme",theme);

            JSONObject user=SessionManager.get().user();
            String name=user.optString("name","").trim();
            String email=user.optString("email","").trim();
            String contact=user.optString("phone",user.optString("mobile","")).trim();
            JSONObject prefill=new JSONObject();
            if(!name.isEmpty()) prefill.put("name",name);
            if(email.matches("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")) prefill.put("email",email);
            String digits=contact.replaceAll("[^0-9]","");
            if(digits.length()>=10) prefill.put("contact",digits);
            if(prefill.length()>0) options.put("prefill",prefill);

            // Checkout UI settings
            JSONObject method=new JSONObject();
            // Enables card, net banking, wallet and UPI in the sheet.
            method.put("card",true);
            method.put("netbanking",true);
            method.put("wallet",true);
            method.put("upi",true);
            options.put("method",method);
            // Adds a display block for UPI that offers intent and QR flows for a fixed list of UPI
            // app ids.
            JSONObject config=new JSONObject();
            JSONObject display=new JSONObject();
            JSONObject blocks=new JSONObject();

            JSONObject upiBlock=new JSONObject();
            upiBlock.put("name","Pay using UPI");

            JSONArray upiInstruments=new JSONArray();
            JSONObject upiInstrument=new JSONObject();
            upiInstrument.put("method","upi");

            JSONArray upiFlows=new JSONArray();
            upiFlows.put("intent");
            upiFlows.put("qr");
            upiInstrument.put("flows",upiFlows);

            JSONArray upiApps=new JSONArray();
            upiApps.put("google_pay");
            upiApps.put("bhim");
            upiApps.put("paytm");
            upiApps.put("phonepe");
            upiInstrument.put("apps",upiApps);

            upiInstruments.put(upiInstrument);
            upiBlock.put("instruments",upiInstruments);
            blocks.put("upi",upiBlock);
            display.put("blocks",blocks);
            config.put("display",display);
            options.put("config",config);

            // Razorpay opens over this activity; skip the address refresh on the next resume.
            skipNextResumeAddressRefresh = true;
            // Both loading indicators are removed so nothing sits over the payment sheet.
            hideCheckoutProgress();
            hidePageLoading();

            // Opening waits 180 ms on the window's handler after the dialogs are dismissed; the
            // activity is rechecked because it may finish during that wait.
            getWindow().getDecorView().postDelayed(() -> {
                if(isFinishing() || isDestroyed()){
                    paymentInProgress = false;
                    return;
                }
                try {
                    checkout.open(CheckoutActivity.this,options);
                } catch (Exception ex) {
                    paymentInProgress = false;
                    hideCheckoutProgress();
                    totalView.setText("Total  "+CartStore.money(total));
                    showPaymentErrorDialog("Unable to Open Razorpay", null, ex.getClass().getName() + ": " + (ex.getMessage() == null ? "Please try again." : ex.getMessage()));
                }
            }, 180);
        } catch (Exception e) {
            paymentInProgress = false;
            hideCheckoutProgress();
            totalView.setText("Total  "+CartStore.money(total));
            showPaymentErrorDialog("Unable to Open Razorpay", null, e.getClass().getName() + ": " + (e.getMessage() == null ? "Please try again." : e.getMessage()));
        }
    }

    /**
     * Called by the payment sheet on success. The order id from PaymentData wins over the pending
     * one, and a signature is required. If the payment id, order id or signature is missing, no
     * server call is made and the flow ends with a toast. Otherwise the payment is verified on the
     * server, and a verification token from that reply is required before the order is created.
     */
    @Override public void onPaymentSuccess(String paymentId, PaymentData paymentData){
        String paidRazorpayOrderId = pendingRazorpayOrderId;
        String signature = "";
        try {
            if(paymentData != null){
                String o = paymentData.getOrderId();
                if(o != null && !o.trim().isEmpty()) paidRazorpayOrderId = o.trim();
                String s = paymentData.getSignature();
                if(s != null) signature = s.trim();
            }
        } catch (Exception ignored) {}
        if(paymentId == null || paymentId.trim().isEmpty() || paidRazorpayOrderId == null || paidRazorpayOrderId.trim().isEmpty() || signature.isEmpty()){
            paymentInProgress = false;
            totalView.setText("Total  "+CartStore.money(total));
            toast("Payment response was incomplete. No order was created.");
            return;
        }

        final String finalRazorpayOrderId = paidRazorpayOrderId;
        Map<String,String> p=new HashMap<>();
        p.put("razorpay_payment_id",paymentId.trim());
        p.put("razorpay_order_id",finalRazorpayOrderId.trim());
        p.put("razorpay_signature",signature);
        // totalView shows the verification status because the progress dialog was hidden before
        // the sheet opened.
        totalView.setText("Verifying payment…");
        ApiClient.runSilently(()->ApiClient.post("razorpay/verify-payment",p,(ok,res,e)->{
            if(!ok){
                paymentInProgress = false; totalView.setText("Total  "+CartStore.money(total));
                showPaymentErrorDialog("Razorpay Payment Verification Error", res, e);
                return;
            }
            JSONObject vd=res.optJSONObject("data");
            String token=vd == null ? "" : vd.optString("verification_token","").trim();
            // A successful reply without a token is treated as a verification failure, so no order
            // is created.
            if(token.isEmpty()){
                paymentInProgress = false; totalView.setText("Total  "+CartStore.money(total));
                showPaymentErrorDialog("Razorpay Payment Verification Error", res, "The server verified the payment but did not return a secure verification token.");
                return;
            }
            createPaidOrderAfterVerification(paymentId.trim(), finalRazorpayOrderId.trim(), token);
        }));
    }

    /**
     * Called by the payment sheet on failure or cancel. It clears paymentInProgress and all
     * loading indicators, then explains the result. Code 0 or a description containing cancel
     * counts as a cancellation; any other description goes through safePaymentDescription and is
     * wrapped in a fixed message.
     */
    @Override public void onPaymentError(int code,String description,PaymentData paymentData){
        paymentInProgress = false;
        hidePageLoading();
        hideCheckoutProgress();
        totalView.setText("Total  "+CartStore.money(total));
        String msg=description == null ? "" : description.trim();
        String lower=msg.toLowerCase(Locale.ROOT);
        boolean cancelled = code == 0 || lower.contains("cancel") || lower.contains("canceled") || lower.contains("cancelled");
        if(cancelled){
            msg="You cancelled the payment. Payment failed, and no order has been placed. You can try again.";
        } else {
            msg=safePaymentDescription(description);
            if(msg.isEmpty()) msg="Payment failed. No order has been placed. Please try again.";
            else msg="Payment failed. " + msg + "\n\nNo order has been placed. You can try again.";
        }
        showPaymentErrorDialog("Payment Failed", null, msg);
    }

    /**
     * Creates the paid order with the items and instructions captured earlier, plus the payment
     * ids and verification token. The address id and coordinates are read from the current fields
     * at this point. paymentInProgress is cleared on any reply. On success the cart is emptied and
     * a dialog offers the orders screen.
     */
    private void createPaidOrderAfterVerification(String paymentId, String razorpayOrderId, String verificationToken){
        Map<String,String> o=new HashMap<>();
        o.put("address_id",String.valueOf(selectedAddress));
        o.put("payment","ONLINE");
        o.put("items",pendingPaymentItems.toString());
        o.put("latitude",String.valueOf(liveLat));
        o.put("longitude",String.valueOf(liveLon));
        o.put("comment",pendingComment);
        o.put("razorpay_payment_id",paymentId);
        o.put("razorpay_order_id",razorpayOrderId);
        o.put("verification_token",verificationToken);
        ApiClient.runSilently(()->ApiClient.post("orders/create",o,(ok,res,e)->{
            paymentInProgress = false;
            if(!ok){
                totalView.setText("Total  "+CartStore.money(total));
                toast("Payment succeeded, but order creation failed. Please contact support.");
                return;
            }
            CartStore.clear();
            JSONObject d=res.optJSONObject("data");
            // The order number is shown only when the reply has one; otherwise a generic success
            // message is used.
            String oid=d==null?"":d.optString("order_id");
            OrderStatusNotifier.playOrderPlacedSound(this);
            new AlertDialog.Builder(this)
                    .setTitle("Order placed successfully")
                    .setMessage(oid.isEmpty()?"Your online payment was successful and your order has been placed.":"Order #"+oid+" has been placed successfully.")
                    .setPositiveButton("VIEW ORDERS",(dialog,which)->open(OrdersActivity.class))
                    .setNegativeButton("CLOSE",null)
                    .show();
        }));
    }

    /**
     * Pulls a readable message out of a payment-error description. For a JSON text such as
     * {"error":{"description":"Card declined"}} it returns Card declined; a top-level description
     * is the next choice. Non-JSON text, or JSON that fails to parse, is returned trimmed. Empty
     * input returns a fixed fallback.
     */
    private String safePaymentDescription(String rawDescription){
        String raw = rawDescription == null ? "" : rawDescription.trim();
        if(raw.isEmpty()) return "Payment cancelled or failed.";
        try {
            if(raw.startsWith("{") && raw.endsWith("}")){
                JSONObject obj = new JSONObject(raw);
                JSONObject err = obj.optJSONObject("error");
                if(err != null){
                    String desc = err.optString("description", "").trim();
                    if(!desc.isEmpty()) return desc;
                }
                String desc = obj.optString("description", "").trim();
                if(!desc.isEmpty()) return desc;
            }
        } catch (Exception ignored) {}
        return raw;
    }

    /**
     * Shows a fixed-size (350 by 420 dp) dismissible dialog with a title, a description area that
     * fills the remaining height, and a close button. The progress dialog is hidden first so the
     * two never overlap. An empty detail falls back to a generic message.
     */
    private void showPaymentErrorDialog(String title, JSONObject res, String detail){
        hideCheckoutProgress();
        String msg = detail == null ? "" : detail.trim();
        if(msg.isEmpty()) msg = "Payment could not be completed.";

        LinearLayout box = vertical();
        box.setPadding(dp(18), dp(16), dp(18), dp(16));
        box.setBackground(bordered(Color.WHITE, LINE, 22));

        TextView head = tv(title == null || title.trim().isEmpty() ? "Payment Error" : title.trim(), 19, DARK);
        head.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        box.addView(head, new LinearLayout.LayoutParams(-1, dp(34)));

        TextView hint = tv("Description", 13, MUTED);
        box.addView(hint, new LinearLayout.LayoutParams(-1, dp(28)));

        TextView desc = tv(msg, 14, DARK);
        desc.setGravity(Gravity.START | Gravity.TOP);
        desc.setPadding(dp(12), dp(12), dp(12), dp(12));
        desc.setBackground(rounded(0xFFF7F4F1, 14));
        box.addView(desc, new LinearLayout.LayoutParams(-1, 0, 1));

        TextView close = button("CLOSE", ORANGE, Color.WHITE);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(-1, dp(50));
        btnLp.setMargins(0, dp(12), 0, 0);
        box.addView(close, btnLp);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(box)
                .setCancelable(true)
                .create();
        close.setOnClickListener(v -> dialog.dismiss());
        // The transparent background, dim and size are set both when shown and right after show,
        // so the custom rounded box is visible without the default frame.
        dialog.setOnShowListener(d -> {
            if(dialog.getWindow() != null){
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.getWindow().setDimAmount(0.30f);
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialog.getWindow().setLayout(dp(350), dp(420));
            }
        });
        dialog.show();
        if(dialog.getWindow() != null){
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setDimAmount(0.30f);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setLayout(dp(350), dp(420));
        }
    }

    /**
     * Shows the service-area dialog for a create-order failure. When the reply's data has both
     * delivery_distance_km and delivery_radius_km as finite numbers, they are shown with two
     * decimals, for example 7.456 as 7.46 km. Otherwise a generic sentence is shown. Its change
     * button drops every stored fix and re-prices the cart.
     */
    private void showOutsideDeliveryRadiusPopup(JSONObject res){
        LinearLayout box = vertical();
        box.setPadding(dp(20), dp(18), dp(20), dp(18));
        box.setBackground(bordered(Color.WHITE, LINE, 26));
        box.setElevation(dp(8));

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout iconBox = new LinearLayout(this);
        iconBox.setGravity(Gravity.CENTER);
        iconBox.setBackground(rounded(0xFFFFF1EA, 18));
        ImageView loc = icon(R.drawable.ic_location, ORANGE, 28);
        iconBox.addView(loc, new LinearLayout.LayoutParams(dp(54), dp(54)));
        top.addView(iconBox, new LinearLayout.LayoutParams(dp(54), dp(54)));

        LinearLayout topText = vertical();
        topText.setPadding(dp(12), 0, 0, 0);
        TextView small = tv("RESTAURANT SERVICE AREA", 12, ORANGE);
        small.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        topText.addView(small, new LinearLayout.LayoutParams(-1, dp(20)));
        TextView head = tv("\u09b8\u09be\u09b0\u09cd\u09ad\u09bf\u09b8 \u098f\u09b0\u09bf\u09df\u09be\u09b0 \u09ac\u09be\u0987\u09b0\u09c7", 20, DARK);
        head.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        topText.addView(head, new LinearLayout.LayoutParams(-1, dp(30)));
        top.addView(topText, new LinearLayout.LayoutParams(0, dp(58), 1));

        TextView closeX = tv("×", 28, MUTED);
        closeX.setGravity(Gravity.CENTER);
        closeX.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        top.addView(closeX, new LinearLayout.LayoutParams(dp(34), dp(40)));
        box.addView(top, new LinearLayout.LayoutParams(-1, dp(58)));

        TextView body = tv("\u0986\u09aa\u09a8\u09be\u09b0 \u09b2\u09cb\u0995\u09c7\u09b6\u09a8 \u09b0\u09c7\u09b8\u09cd\u099f\u09c1\u09b0\u09c7\u09a8\u09cd\u099f\u09c7\u09b0 \u09b8\u09be\u09b0\u09cd\u09ad\u09bf\u09b8 \u098f\u09b0\u09bf\u09df\u09be\u09b0 \u09ac\u09be\u0987\u09b0\u09c7, \u098f\u099c\u09a8\u09cd\u09af \u0986\u09aa\u09a8\u09be\u09b0 \u0985\u09b0\u09cd\u09a1\u09be\u09b0 \u0997\u09cd\u09b0\u09b9\u09a3 \u0995\u09b0\u09be \u09af\u09be\u099a\u09cd\u099b\u09c7 \u09a8\u09be\u0964\n\nYour location is outside the restaurant service area, so your order cannot be accepted.", 15, DARK);
        body.setGravity(Gravity.CENTER);
        body.setLineSpacing(0f, 1.15f);
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(-1, LinearLayout.LayoutParams.WRAP_CONTENT);
        bodyLp.setMargins(0, dp(10), 0, dp(8));
        box.addView(body, bodyLp);

        LinearLayout details = vertical();
        details.setPadding(dp(14), dp(10), dp(14), dp(10));
        details.setBackground(rounded(0xFFF8F5F2, 18));

        // A null reply or missing data yields NaN for both values, which selects the generic
        // sentence.
        JSONObject data = res == null ? null : res.optJSONObject("data");
        double distance = data == null ? Double.NaN : data.optDouble("delivery_distance_km", Double.NaN);
        double radius = data == null ? Double.NaN : data.optDouble("delivery_radius_km", Double.NaN);
        if(Double.isFinite(distance) && Double.isFinite(radius)){
            LinearLayout row1 = new LinearLayout(this);
            row1.setGravity(Gravity.CENTER_VERTICAL);
            TextView l1 = tv("Restaurant distance", 14, MUTED);
            TextView v1 = tv(String.format(Locale.US, "%.2f km", distance), 15, DARK);
            v1.setGravity(Gravity.CENTER);
            v1.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            row1.addView(l1, new LinearLayout.LayoutParams(0, dp(30), 1));
            row1.addView(v1, new LinearLayout.LayoutParams(dp(90), dp(30)));
            details.addView(row1);

            View divider = new View(this);
            divider.setBackgroundColor(LINE);
            LinearLayout.LayoutParams divLp = new LinearLayout.LayoutParams(-1, dp(1));
            divLp.setMargins(0, dp(4), 0, dp(4));
            details.addView(divider, divLp);

            LinearLayout row2 = new LinearLayout(this);
            row2.setGravity(Gravity.CENTER_VERTICAL);
            TextView l2 = tv("Allowed delivery radius", 14, MUTED);
            TextView v2 = tv(String.format(Locale.US, "%.2f km", radius), 15, GREEN);
            v2.setGravity(Gravity.CENTER);
            v2.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            row2.addView(l2, new LinearLayout.LayoutParams(0, dp(30), 1));
            row2.addView(v2, new LinearLayout.LayoutParams(dp(90), dp(30)));
            details.addView(row2);
        } else {
            TextView detail = tv("Your current location is outside the restaurant delivery area.", 13, MUTED);
            detail.setGravity(Gravity.CENTER);
            details.addView(detail, new LinearLayout.LayoutParams(-1, dp(44)));
        }
        box.addView(details, new LinearLayout.LayoutParams(-1, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView change = button("CHANGE LOCATION", ORANGE, Color.WHITE);
        LinearLayout.LayoutParams changeLp = new LinearLayout.LayoutParams(-1, dp(52));
        changeLp.setMargins(0, dp(14), 0, dp(6));
        box.addView(change, changeLp);

        TextView close = tv("CLOSE", 14, MUTED);
        close.setGravity(Gravity.CENTER);
        close.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        box.addView(close, new LinearLayout.LayoutParams(-1, dp(34)));

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(box)
                .setCancelable(true)
                .create();
        // One listener serves both the corner × and the CLOSE text.
        View.OnClickListener dismiss = v -> dialog.dismiss();
        closeX.setOnClickListener(dismiss);
        close.setOnClickListener(dismiss);
        change.setOnClickListener(v -> {
            dialog.dismiss();
            // The in-memory and saved fixes are dropped before re-pricing, so validateCart takes
            // a fresh GPS fix.
            liveLat = Double.NaN;
            liveLon = Double.NaN;
            SessionManager.get().clearCheckoutLocation();
            validateCart();
        });

        dialog.setOnShowListener(d -> {
            if(dialog.getWindow() != null){
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialog.getWindow().setDimAmount(0.28f);
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                dialog.getWindow().setLayout(dp(340), LinearLayout.LayoutParams.WRAP_CONTENT);
            }
        });
        dialog.show();
        if(dialog.getWindow() != null){
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setDimAmount(0.28f);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setLayout(dp(340), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Returns a mutable single-entry map so callers can add more keys, as validateCartWithLocation
     * does.
     */
    Map<String,String> map(String k,String v){ Map<String,String> m=new HashMap<>(); m.put(k,v); return m; }
    /**
     * Handles both location permission requests. On a grant the in-memory fix is dropped, although
     * validateCart may still use the saved SessionManager fix; the distance check is retried; then
     * either the interrupted placeOrder resumes or the cart is re-priced. On denial the pending
     * order intent is dropped and the progress dialog hidden.
     */
    @Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        if(requestCode==LOCATION_REQUEST){
            // Only the first result, fine location, decides the outcome; coarse location alone
            // counts as denied.
            if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
                liveLat=Double.NaN;
                liveLon=Double.NaN;
                checkSelectedAddressDistance();
                if(pendingPlaceOrderAfterPermission){ pendingPlaceOrderAfterPermission=false; placeOrder(); }
                else validateCart();
            } else {
                pendingPlaceOrderAfterPermission=false;
                hideCheckoutProgress();
                totalView.setText("Location permission required");
                toast("Location permission is required for delivery charge calculation.");
            }
        }
    }
}
