/*
 * Checks the order screens and the background order monitor against the test server. Orders are
 * placed directly through the server, and their status or rider position is then changed with
 * server setters. The screens or notifications must reflect each change on their next poll. The
 * monitor stores baselines in the rm_order_notifications preferences and reports only changes
 * after its first poll.
 */
package com.melvora.userapp.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.melvora.userapp.R;
import com.melvora.userapp.TestBase;
import com.melvora.userapp.util.OrderStatusNotifier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.maplibre.android.maps.MapLibreMap;

/** Orders, live tracking, the order-status monitor and its popup. */
public class OrdersJobsTest extends TestBase {
    /**
     * Two of food 8 and one of food 16, which belong to two different restaurants, so the list
     * must read 3 items from 2 restaurants.
     */
    static final String BIRYANI_AND_SINGARA = "[{\"food_id\":8,\"qty\":2},{\"food_id\":16,\"qty\":1}]";

    @Test public void ordersListDetailsAndSteps() {
        signUp("orders@example.com");
        int id = placeOrder(addAddress(HOME_LAT, HOME_LON), BIRYANI_AND_SINGARA);
        OrdersActivity orders = open(OrdersActivity.class);
        await(() -> screenText(orders).contains("ORDER #" + id));
        assertTrue(screenText(orders).contains("3 item(s) • 2 restaurant(s)"));
        tap(orders, "VIEW DETAILS");
        await(() -> dialogText().contains("Order #" + id));
        assertTrue(dialogText().contains("Maa Tara Biryani House"));
        assertTrue(dialogText().contains("Mitali Sweets & Snacks"));
        // TRACK ORDER inside the details dialog switches it to the step view, where a new order
        // stands at PENDING.
        tap(dialog().getWindow().getDecorView(), "TRACK ORDER");
        assertTrue(dialogText().contains("Track Order #" + id));
        assertTrue(dialogText().contains("CURRENT STATUS\nPENDING"));

        server.setOrderStatus(id, "Out for Delivery");
        // later(5000) is repeated until the refreshed list shows the live tracking button for Out
        // for Delivery. That button must open tracking with the order id.
        await(() -> { later(5000); return screenText(orders).contains("TRACK DELIVERY"); });
        tap(orders, "TRACK DELIVERY");
        Intent tracking = shadowOf(orders).getNextStartedActivity();
        assertEquals(DeliveryTrackingActivity.class.getName(), tracking.getComponent().getClassName());
        assertEquals(id, tracking.getIntExtra("order_id", 0));
    }

    @Test public void trackingDrawsMarkersLineDistanceAndArrival() {
        signUp("track@example.com");
        int id = placeOrder(addAddress(HOME_LAT, HOME_LON), BIRYANI_AND_SINGARA);
        server.setOrderStatus(id, "Out for Delivery");
        // The rider is placed 0.018° of latitude north of the delivery address, roughly 2 km. The
        // screen must show this as 1.99 km with a 10–15 minute estimate.
        server.setRider(id, "Ravi", HOME_LAT + 0.018, HOME_LON);
        DeliveryTrackingActivity screen = open(DeliveryTrackingActivity.class, new Intent(app, DeliveryTrackingActivity.class).putExtra("order_id", id));
        TextView distance = screen.findViewById(R.id.tvDistance);
        // The map arrives asynchronously, so the test waits for the map field to be set and for
        // two markers before reading the texts and the single polyline.
        await(() -> field(screen, "map") != null && ((MapLibreMap) field(screen, "map")).getMarkers().size() == 2);
        MapLibreMap map = (MapLibreMap) field(screen, "map");
        assertEquals("Partner is 1.99 km away (from selected delivery address)", distance.getText().toString());
        assertEquals("Estimated arrival: about 10–15 min", ((TextView) screen.findViewById(R.id.tvEta)).getText().toString());
        assertEquals("Delivery partner: Ravi", ((TextView) screen.findViewById(R.id.tvPartner)).getText().toString());

        assertEquals(1, map.getPolylines().size());
    }

    @Test public void monitorNotifiesAStatusChangeAndAPriceChange() {
        signUp("monitor@example.com");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        int id = placeOrder(addAddress(HOME_LAT, HOME_LON), BIRYANI_AND_SINGARA);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        OrderStatusNotifier.start(app);
        later(0);
        // The first poll only writes baselines. Waiting for the category baseline key ensures it
        // has run before anything is changed.
        await(() -> app.getSharedPreferences("rm_order_notifications", Context.MODE_PRIVATE).contains("category_baseline_v1"));
        assertEquals("the first poll only records", 0, shadowOf(nm).getAllNotifications().size());

        server.setOrderStatus(id, "Confirmed");
        server.setFoodPrice(8, 200);
        // A status change and a price drop on food 8 must each raise a notification. The text and
        // big text of every notification are joined so a failure message shows all of them.
        await(() -> { OrderStatusNotifier.pollNow(); return shadowOf(nm).getAllNotifications().size() >= 2; });
        String all = "";
        for (Notification n : shadowOf(nm).getAllNotifications()) all += n.extras.getCharSequence(Notification.EXTRA_TEXT) + "|" + n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT) + "\n";
        assertTrue(all, all.contains("Order #" + id));
        assertTrue(all, all.contains("Pending → Confirmed"));
        assertTrue(all, all.contains("Chicken Biryani  •  ₹220.00 → ₹200.00"));
    }

    @Test public void statusPopupIsBuiltFromTheExtras() throws Exception {
        JSONArray updates = new JSONArray().put(new JSONObject().put("restaurant_name", "Maa Tara Biryani House").put("old_status", "out_for_delivery").put("status", "delivered"));
        // The popup is built only from these extras. The old status is shown title-cased as "Out
        // For Delivery", and the total is shown with a rupee sign.
        Intent i = new Intent(app, OrderDeliveredActivity.class).putExtra("order_id", "57").putExtra("status", "Delivered").putExtra("old_status", "Out for Delivery")
                .putExtra("total", "470.00").putExtra("item_count", 3).putExtra("restaurant_updates", updates.toString());
        Activity popup = open(OrderDeliveredActivity.class, i);
        String shown = screenText(popup);
        assertTrue(shown.contains("ORDER DELIVERED!"));
        assertTrue(shown.contains("Order #57"));
        assertTrue(shown.contains("Out For Delivery  →  Delivered"));
        assertTrue(shown.contains("Restaurant Status Updates"));
        assertTrue(shown.contains("₹470.00"));
        // VIEW ORDER hands the order id on as notification_order_id and closes the popup.
        tap(popup, "VIEW ORDER  〉");
        Intent next = shadowOf(popup).getNextStartedActivity();
        assertEquals("57", next.getStringExtra("notification_order_id"));
        assertTrue(popup.isFinishing());
    }
}
