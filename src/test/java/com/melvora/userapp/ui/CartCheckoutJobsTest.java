/*
 * Runs the cart and checkout flow against the test server with a faked GPS fix. The cart screen
 * validates items and distance before allowing checkout, checkout waits for its address location
 * check, and PLACE ORDER goes through the Razorpay payment sheet before any order exists. Several
 * tests hold the server's monitor to freeze replies mid-flight, and they read private fields by
 * reflection to see dialogs and pending flags.
 */
package com.melvora.userapp.ui;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.melvora.userapp.TestBase;
import com.melvora.userapp.util.CartStore;
import com.melvora.userapp.util.SessionManager;
import com.razorpay.Checkout;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** The cart, checkout to a placed order, addresses. */
public class CartCheckoutJobsTest extends TestBase {
    /**
     * Builds a minimal food entry with id, price, restaurant id and a name made from the id.
     */
    static JSONObject food(int id, double price, int restaurant) throws Exception {
        return new JSONObject().put("id", id).put("price", price).put("restaurant_id", restaurant).put("name", "Food " + id);
    }

    @Test public void cartIsValidatedForALiveFix() throws Exception {
        signUp("cart@example.com"); grantLocation(); gpsAt(HOME_LAT, HOME_LON);
        // Prices of 1 go in. After validation the cart holds the server's price of 220 and the
        // real name for food 8, and a checkout location has been saved from the live fix.
        CartStore.add(food(8, 1, 2), 2); CartStore.add(food(16, 1, 3), 1);
        CartActivity cart = open(CartActivity.class);
        await(() -> screenText(cart).contains("PROCEED TO CHECKOUT"));
        String shown = screenText(cart);
        assertTrue(shown.contains("Chicken Biryani"));
        assertTrue(shown.contains("Farthest restaurant distance"));
        assertTrue(shown.contains("Maa Tara Biryani House"));
        assertEquals(220, CartStore.items().optJSONObject(0).optDouble("price"), 0);
        assertTrue(SessionManager.get().hasCheckoutLocation());
        tap(cart, "PROCEED TO CHECKOUT");
        assertEquals(".ui.CheckoutActivity", startedScreen(cart));
    }

    @Test public void aLateReplyForAnOlderQuantityIsDropped() throws Exception {
        signUp("late@example.com"); grantLocation(); gpsAt(HOME_LAT, HOME_LON);
        CartStore.add(food(8, 220, 2), 2);
        CartActivity cart;
        // The first validation is held at the server until the screen is up, then its reply waits
        // on the main thread while the server holds the one for the new quantity.
        synchronized (server) { cart = open(CartActivity.class); }
        // Waits up to ten seconds for the main looper to have work, meaning the first reply has
        // been posted and is waiting there.
        long end = System.currentTimeMillis() + 10_000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) Thread.sleep(5);
        // Inside this block the tap raises the quantity to 3 and shows the disabled PLEASE WAIT
        // button before any reply runs.
        synchronized (server) {
            find(cart.getWindow().getDecorView(), "+").performClick();
            later(0);
            assertEquals(3, CartStore.items().optJSONObject(0).optInt("qty"));
            assertNotNull(find(cart.getWindow().getDecorView(), "PLEASE WAIT"));
        }
        // Once both replies have run, the older reply for quantity 2 must not have reset the line.
        await(() -> screenText(cart).contains("PROCEED TO CHECKOUT"));
        assertEquals(3, CartStore.items().optJSONObject(0).optInt("qty"));
    }

    @Test public void cartBeyondTheRadiusIsRefused() throws Exception {
        // A fix at 26.3, 88.4 lies far from the restaurants, so validation refuses delivery and
        // leaves the button disabled.
        signUp("far@example.com"); grantLocation(); gpsAt(26.3, 88.4);
        CartStore.add(food(8, 220, 2), 1);
        CartActivity cart = open(CartActivity.class);
        await(() -> dialogText().contains("DELIVERY NOT POSSIBLE"));
        assertNotNull(find(cart.getWindow().getDecorView(), "PLEASE WAIT"));
        assertFalse(find(cart.getWindow().getDecorView(), "PLEASE WAIT").isEnabled());
    }

    /**
     * Shared setup for the payment tests: a signed-in user with a saved address and a matching GPS
     * fix, and two of food 8 in the cart. Checkout is opened and waited on until the total shows
     * and the private address-check flag is false.
     */
    private CheckoutActivity readyCheckout(String email) throws Exception {
        signUp(email); addAddress(HOME_LAT, HOME_LON); grantLocation(); gpsAt(HOME_LAT, HOME_LON);
        CartStore.add(food(8, 220, 2), 2);
        CheckoutActivity checkout = open(CheckoutActivity.class);
        await(() -> screenText(checkout).contains("Total  ₹") && !(Boolean) field(checkout, "addressLocationCheckPending"));
        return checkout;
    }

    /** Taps PLACE ORDER; the payment sheet will answer paid with this payment id. */
    private void placeOrderPaid(CheckoutActivity checkout, String paymentId) throws InterruptedException {
        // The payment sheet may open as soon as the main looper runs, so the paid answer is set
        // once the payment order exists, before the looper runs again.
        find(checkout.getWindow().getDecorView(), "PLACE ORDER").performClick();
        // Polls for up to ten seconds for the server to record the payment order that the tap
        // created.
        long end = System.currentTimeMillis() + 10_000;
        while (server.lastPaymentOrderId() == null && System.currentTimeMillis() < end) Thread.sleep(10);
        // The signature comes from the server's own signer, so verification of this payment id is
        // expected to pass.
        Checkout.answerNextPaid(paymentId, server.sign(server.lastPaymentOrderId(), paymentId));
    }

    @Test public void paidCheckoutPlacesTheOrder() throws Exception {
        CheckoutActivity checkout = readyCheckout("paid@example.com");
        placeOrderPaid(checkout, "pay_100");
        // Scheduled main-thread work is let through in 200 ms steps until the success dialog
        // appears. By then the cart is emptied and exactly one order exists.
        await(() -> { later(200); return dialogText().contains("Order placed successfully"); });
        assertEquals(0, CartStore.count());
        assertEquals(1, call(false, "orders/list").optJSONArray("data").length());
    }

    @Test public void placeOrderDuringVerificationLeavesNoProgressDialog() throws Exception {
        CheckoutActivity checkout = readyCheckout("twice@example.com");
        placeOrderPaid(checkout, "pay_200");
        // Holding the server keeps payment verification pending while the total line shows the
        // verifying text. A second tap therefore lands during verification and must not open the
        // progress dialog.
        synchronized (server) {
            await(() -> { later(200); return "Verifying payment…".contentEquals(checkout.totalView.getText()); });
            tap(checkout, "PLACE ORDER");
            assertFalse(((Dialog) field(checkout, "checkoutProgressDialog")).isShowing());
        }
        // After the server is released, the first placement still completes, and the second tap
        // added no second order.
        await(() -> { later(200); return dialogText().contains("Order placed successfully"); });
        assertEquals(1, call(false, "orders/list").optJSONArray("data").length());
    }

    @Test public void placeOrderAfterAPermissionPromptEndsItsProgressDialog() throws Exception {
        signUp("prompt@example.com"); addAddress(HOME_LAT, HOME_LON);
        CartStore.add(food(8, 220, 2), 1);
        CheckoutActivity checkout = open(CheckoutActivity.class);
        // Waiting for selectedAddress > 0 means the saved address was picked. Opening checkout
        // without permission also started the prompt that is refused next.
        await(() -> checkout.selectedAddress > 0 && !(Boolean) field(checkout, "addressLocationCheckPending"));
        // The prompt that opening checkout showed is refused.
        shadowOf(checkout).receiveResult(shadowOf(checkout).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        find(checkout.getWindow().getDecorView(), "PLACE ORDER").performClick();
        assertTrue(((Dialog) field(checkout, "checkoutProgressDialog")).isShowing());
        // Granted with GPS on but no fix yet, so the address check is still running.
        grantLocation();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Request code 1802 with two grant results of 0 (PackageManager.PERMISSION_GRANTED)
        // replays the grant. With no fix yet, the pending place-order gets the pending-check
        // toast, and its progress dialog must be dismissed rather than left showing.
        checkout.onRequestPermissionsResult(1802, new String[0], new int[] {0, 0});
        assertEquals("লোকেশন যাচাই হচ্ছে, অনুগ্রহ করে অপেক্ষা করুন।", toast());
        assertFalse(((Dialog) field(checkout, "checkoutProgressDialog")).isShowing());
    }

    /**
     * No paid answer is set, so the payment sheet does not report success. The failure dialog must
     * appear, no order may exist, and both units stay in the cart.
     */
    @Test public void unpaidCheckoutPlacesNoOrder() throws Exception {
        CheckoutActivity checkout = readyCheckout("unpaid@example.com");
        tap(checkout, "PLACE ORDER");
        await(() -> server.lastPaymentOrderId() != null);
        await(() -> { later(200); return dialogText().contains("Payment Failed"); });
        assertTrue(dialogText().contains("no order has been placed"));
        assertEquals(0, call(false, "orders/list").optJSONArray("data").length());
        assertEquals(2, CartStore.count());
    }

    @Test public void addressesAddSetDefaultAndDelete() {
        signUp("address@example.com"); grantLocation();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AddressesActivity screen = open(AddressesActivity.class);
        await(() -> screenText(screen).contains("No saved addresses yet."));
        tap(screen, "+ ADD NEW ADDRESS");
        AlertDialog form = (AlertDialog) dialog();
        // The form's three text fields are filled in the order they appear.
        List<EditText> f = texts(form.getWindow().getDecorView()).stream().filter(t -> t instanceof EditText).map(t -> (EditText) t).collect(Collectors.toList());
        f.get(0).setText("Mother's house"); f.get(1).setText("9876500000"); f.get(2).setText("Beside the pond");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Saving before any GPS fix is refused with a toast. After a fix with 9 m accuracy the
        // same button saves, and the stored latitude must equal the fix.
        assertEquals("Please wait for live location", toast());
        shadowOf(lm).simulateLocation(fix(HOME_LAT, HOME_LON, 9f));
        later(0);
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> screenText(screen).contains("Mother's house"));
        JSONObject saved = call(false, "user/addresses", "action", "list").optJSONArray("data").optJSONObject(0);
        assertEquals(HOME_LAT, saved.optDouble("latitude"), 1e-9);
        // The only saved address becomes the default.
        assertTrue(screenText(screen).contains("DEFAULT"));

        int first = saved.optInt("id");
        // A second address is added straight through the server, and load refreshes the list so a
        // SET DEFAULT button appears.
        addAddress(25.81, 87.96);
        screen.load();
        await(() -> screenText(screen).contains("SET DEFAULT"));
        tap(screen, "SET DEFAULT");
        await(() -> "Done".equals(toast()));
        JSONObject now = call(false, "user/addresses", "action", "list").optJSONArray("data").optJSONObject(0);
        // After SET DEFAULT, the server lists the first address at the head, marked default.
        assertEquals(first, now.optInt("id"));
        assertEquals(1, now.optInt("is_default"));
        // Splitting on EDIT gives three pieces when two addresses each show an EDIT button. After
        // the delete is confirmed, only one address remains on screen and on the server.
        await(() -> screenText(screen).split("EDIT").length == 3);
        tap(screen, "DELETE");
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> screenText(screen).split("EDIT").length == 2);
        assertEquals(1, call(false, "user/addresses", "action", "list").optJSONArray("data").length());
    }

    @Test public void leavingTheAddressFormStopsTheGps() {
        signUp("leave@example.com"); grantLocation();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<AddressesActivity> screen = Robolectric.buildActivity(AddressesActivity.class).setup();
        tap(screen.get(), "+ ADD NEW ADDRESS");
        // Opening the form registers exactly one location listener, and destroying the screen must
        // remove it.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        screen.pause().stop().destroy();
        assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
    }
}
