/*
 * Checks the rules behind the screens: status strings mapped to tracking steps, page bounds on the
 * food and order lists, the distance-based arrival text on the tracking screen, and the gates that
 * stop checkout before a payment order is created. The status test calls methods on activities
 * built with new, without a lifecycle. The others open screens against the test server through
 * TestBase.
 */
package com.melvora.userapp.ui;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.melvora.userapp.R;
import com.melvora.userapp.TestBase;
import com.melvora.userapp.util.CartStore;

import org.junit.Test;

/** The rules the screens rest on: paging bounds, status mapping, arrival estimates, checkout gates. */
public class ScreenRulesTest extends TestBase {
    @Test public void statusMapping() throws Exception {
        OrdersActivity orders = new OrdersActivity();
        // A double space inside "Out for  Delivery" still maps to step 5, and the hyphenated
        // picked-up maps to 4. Cancelled maps to -1, an unknown word falls back to 0, and
        // Delivered is the last step, 6.
        assertEquals(5, orders.trackingIndex("Out for  Delivery"));
        assertEquals(4, orders.trackingIndex("picked-up"));
        assertEquals(-1, orders.trackingIndex("Order cancelled"));
        assertEquals(0, orders.trackingIndex("mystery"));
        assertEquals(6, orders.trackingIndex("Delivered"));
        // Only the picked-up and out-for-delivery states allow live tracking, in any case or
        // separator. A null status gives false.
        assertTrue(orders.isLiveTrackingStatus("OUT_FOR_DELIVERY"));
        assertTrue(orders.isLiveTrackingStatus("Picked-Up"));
        assertFalse(orders.isLiveTrackingStatus("Ready"));
        assertFalse(orders.isLiveTrackingStatus(null));
        // normalizeStatus is private, so it is reached by reflection. The underscore form must
        // become a spaced, title-cased label.
        java.lang.reflect.Method tracking = DeliveryTrackingActivity.class.getDeclaredMethod("normalizeStatus", String.class);
        tracking.setAccessible(true);
        assertEquals("Picked Up", tracking.invoke(new DeliveryTrackingActivity(), "PICKED_UP"));
    }

    @Test public void pagingStaysInBounds() {
        ProductsActivity foods = open(ProductsActivity.class);
        await(() -> screenText(foods).contains("1 / 2"));
        TextView previous = find(foods.getWindow().getDecorView(), "PREVIOUS");
        // PREVIOUS is disabled on the first page, and a forced click must leave the page at 1 / 2.
        assertFalse(previous.isEnabled());
        previous.performClick();
        assertTrue(screenText(foods).contains("1 / 2"));

        signUp("pages@example.com");
        int address = addAddress(HOME_LAT, HOME_LON);
        // Sixteen orders at 15 per page give pages of 15 and 1. Counting the pieces split on VIEW
        // DETAILS gives the rows on a page, and NEXT on the last page leaves it there.
        for (int i = 0; i < 16; i++) placeOrder(address, "[{\"food_id\":5,\"qty\":1}]");
        OrdersActivity orders = open(OrdersActivity.class);
        await(() -> screenText(orders).contains("PAGE 1 / 2"));
        assertEquals(15, screenText(orders).split("VIEW DETAILS").length - 1);
        tap(orders, "NEXT");
        assertTrue(screenText(orders).contains("PAGE 2 / 2"));
        assertEquals(1, screenText(orders).split("VIEW DETAILS").length - 1);
        assertFalse(find(orders.getWindow().getDecorView(), "NEXT").isEnabled());
        tap(orders, "NEXT");
        assertTrue(screenText(orders).contains("PAGE 2 / 2"));
    }

    @Test public void arrivalEstimateFollowsStatusAndDistance() {
        signUp("eta@example.com");
        int id = placeOrder(addAddress(HOME_LAT, HOME_LON), "[{\"food_id\":5,\"qty\":1}]");
        server.setOrderStatus(id, "Ready");
        DeliveryTrackingActivity screen = open(DeliveryTrackingActivity.class, new android.content.Intent(app, DeliveryTrackingActivity.class).putExtra("order_id", id));
        TextView live = screen.findViewById(R.id.tvLive), distance = screen.findViewById(R.id.tvDistance), eta = screen.findViewById(R.id.tvEta);
        // While the order is Ready, live tracking has not started and the distance shows a dash.
        await(() -> "Live tracking starts after Picked Up.".contentEquals(live.getText()));
        assertEquals("Distance: —", distance.getText().toString());

        server.setOrderStatus(id, "Picked Up");
        // Each realtime tick polls again; a tick that finds a request in flight is dropped.
        await(() -> { later(5000); return "Waiting for delivery partner's GPS location…".contentEquals(live.getText()); });
        // Picked Up with no rider position makes both the live and distance texts wait for the
        // partner's GPS.
        assertEquals("Distance: waiting for delivery partner's GPS…", distance.getText().toString());

        // A rider 0.0005° north, roughly 55 m away, counts as nearby and gets the 1–4 minute
        // estimate instead of the 10–15 minutes seen at about 2 km.
        server.setRider(id, "Ravi", HOME_LAT + 0.0005, HOME_LON);
        await(() -> { later(5000); return eta.getText().toString().contains("nearby"); });
        assertEquals("Estimated arrival: nearby · about 1–4 min", eta.getText().toString());
    }

    @Test public void checkoutGatesBlockPlacingAnOrder() throws Exception {
        signUp("gates@example.com"); grantLocation(); gpsAt(HOME_LAT + 0.01, HOME_LON);
        CartStore.add(CartCheckoutJobsTest.food(8, 220, 2), 1);
        CheckoutActivity noAddress = open(CheckoutActivity.class);
        // With no address saved, PLACE ORDER stops at the address toast.
        await(() -> screenText(noAddress).contains("No saved address"));
        tap(noAddress, "PLACE ORDER");
        assertEquals("Please select a delivery address.", toast());

        // The GPS fix sits 0.01° north of the saved address, about 1.1 km away, so checkout
        // reports a location mismatch. After that dialog is closed, PLACE ORDER opens it again and
        // no payment order is created.
        addAddress(HOME_LAT, HOME_LON);
        CheckoutActivity mismatch = open(CheckoutActivity.class);
        await(() -> dialogText().contains("লোকেশন মিলছে না"));
        tap(dialog().getWindow().getDecorView(), "পরে করব");
        tap(mismatch, "PLACE ORDER");
        assertTrue(dialogText().contains("লোকেশন মিলছে না"));
        assertNull(server.lastPaymentOrderId());

        gpsAt(HOME_LAT, HOME_LON);
        CartStore.clear();
        // With the fix back at the address and an empty cart, clicking the saved address row
        // starts the location check again. PLACE ORDER first gets the pending-check toast, and
        // once the check is done, the empty-cart toast.
        CheckoutActivity empty = open(CheckoutActivity.class);
        await(() -> !(Boolean) field(empty, "addressLocationCheckPending"));
        ((android.view.View) find(empty.getWindow().getDecorView(), "Home").getParent().getParent()).performClick();
        tap(empty, "PLACE ORDER");
        assertEquals("লোকেশন যাচাই হচ্ছে, অনুগ্রহ করে অপেক্ষা করুন।", toast());
        await(() -> !(Boolean) field(empty, "addressLocationCheckPending"));
        tap(empty, "PLACE ORDER");
        assertEquals("Your cart is empty.", toast());

        // The payment error's JSON body supplies error.description, which must appear in the
        // failure dialog followed by the no-order note.
        empty.onPaymentError(2, "{\"error\":{\"description\":\"Card declined\"}}", null);
        assertTrue(dialogText().contains("Payment failed. Card declined\n\nNo order has been placed."));
    }
}
