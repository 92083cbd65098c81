/*
 * Tests the utility layer directly: CartStore's merging and bounds, SessionManager's checkout
 * location, and LiveLocationHelper's choice between a cached and a live fix. It also covers
 * ImageLoader's URL handling and view reuse, ApiClient's error replies and loading indicator, and
 * OrderStatusNotifier's per-restaurant reporting. Location and notifications go through
 * Robolectric shadows, and network calls reach the TestBase server.
 */
package com.melvora.userapp.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvora.userapp.TestBase;
import com.melvora.userapp.api.ApiClient;
import com.melvora.userapp.ui.MainActivity;
import com.melvora.userapp.ui.OrderDeliveredActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules the app rests on: cart, session, location, images, the API client and the order monitor. */
public class UtilRulesTest extends TestBase {
    @Test public void cartStoreMergesClampsAndSendsFoodIds() throws Exception {
        // Keys outside the cart's own set, such as secret, are not stored on the line.
        CartStore.add(new JSONObject().put("id", 5).put("price", 60).put("secret", "x"), 98);
        CartStore.add(new JSONObject().put("id", 5), 5);
        CartStore.add(new JSONObject().put("id", 6), 0);
        CartStore.add(new JSONObject().put("id", 0), 3);
        // The four adds must total 100. setQty(5, 150) ending at 99 then shows the per-line upper
        // bound, and after setQty(6, 0) food 6 is no longer sent.
        assertEquals(100, CartStore.count());
        assertFalse(CartStore.items().optJSONObject(0).has("secret"));
        CartStore.setQty(5, 150);
        CartStore.setQty(6, 0);
        // apiItems sends only food_id and qty for each line.
        assertEquals("[{\"food_id\":5,\"qty\":99}]", CartStore.apiItems().toString());
        // A null validated list leaves the cart unchanged, still 99 units.
        CartStore.replaceValidated(null);
        assertEquals(99, CartStore.count());
        assertEquals("₹12.50", CartStore.money(12.5));
        // An entry keyed food_id instead of id is accepted and merged by that id, so 1 + 2 gives
        // one line of 3.
        CartStore.add(new JSONObject().put("food_id", 7), 1);
        CartStore.add(new JSONObject().put("food_id", 7), 2);
        assertEquals("[{\"food_id\":5,\"qty\":99},{\"food_id\":7,\"qty\":3}]", CartStore.apiItems().toString());
    }

    @Test public void checkoutLocationNeedsFiniteInRangeCoordinates() {
        SessionManager s = SessionManager.get();
        assertFalse(s.hasCheckoutLocation());
        // The latitude is kept at full double precision. Latitude 91 is outside -90..90 and leaves
        // no usable location.
        s.saveCheckoutLocation(25.123456789, 87.95, 12f);
        assertTrue(s.hasCheckoutLocation());
        assertEquals(25.123456789, s.checkoutLatitude(), 0);
        s.saveCheckoutLocation(91, 87.95, 12f);
        assertFalse(s.hasCheckoutLocation());
        // Float values written straight into the rm_session preferences also count as a checkout
        // location.
        app.getSharedPreferences("rm_session", Context.MODE_PRIVATE).edit().putFloat("checkout_latitude", 25.5f).putFloat("checkout_longitude", 88f).apply();
        assertTrue(s.hasCheckoutLocation());
        s.clearCheckoutLocation();
        assertFalse(s.hasCheckoutLocation());
    }

    @Test public void liveLocationUsesAFreshCacheElseAnAccurateLiveFixElseTimesOut() {
        MainActivity screen = open(MainActivity.class);
        List<String> results = new ArrayList<>();
        LiveLocationHelper.Callback cb = new LiveLocationHelper.Callback() {
            @Override public void onSuccess(double lat, double lon, float acc) { results.add(lat + "," + acc); }
            @Override public void onError(String message) { results.add(message); }
        };
        // Without permission, the callback gets the permission message at once. With permission
        // but both providers off, it gets the turn-on message.
        LiveLocationHelper.getFresh(screen, cb);
        assertEquals("Location permission is required for delivery charge calculation.", results.remove(0));

        grantLocation();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LiveLocationHelper.getFresh(screen, cb);
        assertEquals("Turn on GPS / Location and try again.", results.remove(0));

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A last known fix three minutes old is not used, so a live fix is awaited. With none
        // arriving, after 12 s the callback gets the error naming the 250 m accuracy limit.
        android.location.Location stale = fix(25.7, 87.9, 10f); stale.setTime(System.currentTimeMillis() - 3 * 60 * 1000L);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, stale);
        LiveLocationHelper.getFresh(screen, cb);
        later(12000);
        assertTrue(results.remove(0).startsWith("Could not get a location with accuracy of 250 metres"));

        LiveLocationHelper.getFresh(screen, cb);
        // A 400 m fix is above the 250 m limit and is ignored, and the 30 m fix then answers. The
        // later timeout must not answer a second time.
        shadowOf(lm).simulateLocation(fix(25.8, 87.9, 400f));
        later(0);
        assertTrue(results.isEmpty());
        shadowOf(lm).simulateLocation(fix(25.8, 87.9, 30f));
        later(0);
        assertEquals("25.8,30.0", results.remove(0));
        later(13000);
        assertTrue("answered once", results.isEmpty());

        // The 30 m fix just received now serves as a fresh cache and answers synchronously.
        LiveLocationHelper.getFresh(screen, cb);
        assertEquals("a fresh cached fix answers at once", "25.8,30.0", results.remove(0));
    }

    @Test public void imageAddressesAreNormalized() {
        // Blank input becomes empty, protocol-relative addresses get https, absolute ones are
        // kept, and a bare path is resolved against the app's base host.
        assertEquals("", ImageLoader.normalize("  "));
        assertEquals("https://cdn.example/a.png", ImageLoader.normalize("//cdn.example/a.png"));
        assertEquals("http://127.0.0.1/a.png", ImageLoader.normalize("http://127.0.0.1/a.png"));
        assertEquals("https://shop.example/img/a.jpg", ImageLoader.normalize("/img/a.jpg"));
    }

    @Test public void aReusedImageViewKeepsItsNewestImage() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CountDownLatch handedBack = new CountDownLatch(1);
        // post is overridden on the reused view to note when a loaded result is handed back to the
        // main thread.
        ImageView first = new ImageView(host), reused = new ImageView(host) {
            @Override public boolean post(Runnable action) { handedBack.countDown(); return super.post(action); }
        };
        host.addContentView(first, new ViewGroup.LayoutParams(64, 64));
        host.addContentView(reused, new ViewGroup.LayoutParams(64, 64));
        String older = server.base().replace("api/index.php", "img/food-1.png"), newer = server.base().replace("api/index.php", "img/food-2.png");
        ImageLoader.load(newer, first);
        await(() -> first.getDrawable() != null);
        // Two loads race on one view, the older image first and then the newer. After the handoff
        // runs, the reused view must hold the same bitmap as the view that loaded only the newer
        // image.
        ImageLoader.load(older, reused);
        ImageLoader.load(newer, reused);
        assertTrue(handedBack.await(10, TimeUnit.SECONDS));
        later(0);
        assertSame(((BitmapDrawable) first.getDrawable()).getBitmap(), ((BitmapDrawable) reused.getDrawable()).getBitmap());
    }

    /**
     * Walks the view tree for any ProgressBar, which is how the test detects the loading
     * indicator.
     */
    private static boolean pulsing(android.view.View v) {
        if (v instanceof android.widget.ProgressBar) return true;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) if (pulsing(((android.view.ViewGroup) v).getChildAt(i))) return true;
        return false;
    }

    @Test public void apiErrorRepliesCarryTheServerMessageAndPulseOnlyWhileLoading() {
        MainActivity screen = open(MainActivity.class);
        List<Object[]> replies = new ArrayList<>();
        // A call wrapped in runSilently shows no indicator. The two normal calls show it until
        // both replies have arrived.
        ApiClient.runSilently(() -> ApiClient.get("foods/categories", null, (ok, json, error) -> {}));
        assertFalse(pulsing(screen.getWindow().getDecorView()));
        ApiClient.get("orders/list", null, (ok, json, error) -> replies.add(new Object[]{ok, json, error}));
        ApiClient.post("no/such-route", null, (ok, json, error) -> replies.add(new Object[]{ok, json, error}));
        assertTrue(pulsing(screen.getWindow().getDecorView()));
        await(() -> replies.size() == 2);
        assertFalse(pulsing(screen.getWindow().getDecorView()));
        // Both failures come back with ok false and a JSON body whose success is false.
        // orders/list without a session says to log in again, and the unknown route carries the
        // server's message.
        for (Object[] r : replies) {
            assertEquals(false, r[0]);
            assertFalse(((JSONObject) r[1]).optBoolean("success", true));
        }
        assertTrue(replies.stream().anyMatch(r -> "Please log in again.".equals(r[2])));
        assertTrue(replies.stream().anyMatch(r -> "Unknown route".equals(r[2])));
    }

    @Test public void monitorFollowsEachRestaurantAndPopsUpWhenTheAppIsVisible() {
        signUp("groups@example.com");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // One of food 8 and one of food 16, so the order spans two restaurants, 2 and 3.
        int id = placeOrder(addAddress(HOME_LAT, HOME_LON), "[{\"food_id\":8,\"qty\":1},{\"food_id\":16,\"qty\":1}]");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        OrderStatusNotifier.start(app);
        later(0);
        // Waits for the per-restaurant baseline, so the first change is compared against it.
        await(() -> app.getSharedPreferences("rm_order_notifications", Context.MODE_PRIVATE).contains("status_restaurant_baseline_v1"));

        // Only restaurant 3 changes, so the single notification names that restaurant's line and
        // the unchanged overall status, and leaves out the other restaurant.
        server.setRestaurantOrderStatus(id, 3, "Preparing");
        await(() -> { OrderStatusNotifier.pollNow(); return shadowOf(nm).getAllNotifications().size() == 1; });
        String body = shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
        assertTrue(body, body.contains("Mitali Sweets & Snacks\nPending → Preparing"));
        assertFalse(body, body.contains("Maa Tara"));
        assertTrue(body, body.contains("Overall Order Status: Pending"));

        // With an activity in the foreground, the next change starts the status popup instead of
        // posting a second notification. Clearing started activities first ensures the popup
        // checked is the new one.
        MainActivity visible = open(MainActivity.class);
        shadowOf(app).clearNextStartedActivities();
        server.setRestaurantOrderStatus(id, 2, "Preparing");
        Intent[] popup = new Intent[1];
        await(() -> { OrderStatusNotifier.pollNow(); return (popup[0] = shadowOf(app).getNextStartedActivity()) != null; });
        assertEquals(OrderDeliveredActivity.class.getName(), popup[0].getComponent().getClassName());
        assertEquals("Preparing", popup[0].getStringExtra("status"));
        assertTrue(popup[0].getStringExtra("restaurant_updates").contains("Maa Tara Biryani House"));
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        visible.finish();
    }
}
