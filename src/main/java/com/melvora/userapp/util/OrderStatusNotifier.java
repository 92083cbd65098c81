/*
 * Polls the backend every five seconds while a session is logged in, compares each reply with a
 * snapshot kept in shared preferences, and turns the differences into notifications, a direct
 * activity launch or a status sound. start posts a self-repeating runnable on the main looper, and
 * each tick hands the network work to a single background thread guarded by an atomic flag. Each
 * poll method fetches one route through httpGet, unwraps the list with arrayData, diffs it against
 * its saved baseline, calls the matching notify method and then saves the new snapshot. Notify
 * methods build text and a PendingIntent, then go through postOrderStatusNotification or
 * postNotification, which pick a channel, add custom layouts below Android 12 and fall back to a
 * plainer notification on failure. Everything that posts or persists reads the shared appContext,
 * so nothing happens until start has set it.
 */
package com.melvora.userapp.util;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.RemoteViews;

import com.melvora.userapp.R;
import com.melvora.userapp.ui.OrderDeliveredActivity;
import com.melvora.userapp.ui.OrdersActivity;
import com.melvora.userapp.ui.ProductActivity;
import com.melvora.userapp.ui.ProductsActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Simulated live updates by polling the API.
 *
 * It observes:
 * 1) My Orders status changes
 * 2) Food/menu price increase or decrease
 * 3) New food added to menu
 * 4) Food name changes and unavailable foods
 * 5) Restaurant added/removed/rename
 * 6) Food category added/removed/rename
 *
 * The first poll only stores a baseline so old orders/foods do not spam.
 */
public final class OrderStatusNotifier {
    /**
     * Endpoint root shared with the rest of the app's API calls; httpGet appends the route and a
     * timestamp to it as query parameters.
     */
    private static final String API_BASE = com.melvora.userapp.api.ApiClient.API_BASE;
    /**
     * Shared-preferences file that holds every baseline snapshot; clearBaseline removes only the
     * five baseline keys from it.
     */
    private static final String PREFS = "rm_order_notifications";
    /**
     * Order id mapped to the last seen overall status, stored as one JSON object string.
     */
    private static final String KEY_ORDER_BASELINE = "status_baseline";
    /** Per-restaurant baseline for multi-restaurant orders, stored as order_id|restaurant_id. */
    private static final String KEY_ORDER_RESTAURANT_BASELINE = "status_restaurant_baseline_v1";
    /**
     * Product id mapped to name, restaurant and price as JSON; pollProducts tests whether this key
     * is present, not what it holds, to decide whether a baseline exists.
     */
    private static final String KEY_PRODUCT_BASELINE = "product_price_baseline_v3";
    /**
     * Restaurant id mapped to name, location and rating, with the same presence-based baseline
     * test in pollRestaurants.
     */
    private static final String KEY_RESTAURANT_BASELINE = "restaurant_baseline_v1";
    /**
     * Category id mapped to name and item count, with the same presence-based baseline test in
     * pollCategories.
     */
    private static final String KEY_CATEGORY_BASELINE = "category_baseline_v1";
    /**
     * Channel for catalogue updates and for order statuses that have no dedicated sound channel;
     * createChannel creates it on Android 8 and later.
     */
    private static final String CHANNEL_ID = "rm_live_updates_v2";
    /**
     * Every posted notification joins this group, so the system can bundle them together.
     */
    private static final String GROUP_KEY = "rm_live_food_updates";
    /**
     * Delay between scheduled ticks; the network work runs on its own thread, so a slow poll does
     * not delay ticks, and ticks that arrive while it runs are skipped through POLL_IN_FLIGHT.
     */
    private static final long INTERVAL_MS = 5_000L;
    /**
     * Base for all notification ids; each kind adds safeId (0 to 4095) and its own offset, so a
     * price change for product 17 gets 42000 + 17 + 2000 = 44017.
     */
    private static final int NOTIFICATION_ID_BASE = 42000;

    /**
     * Application context saved by start; it stays null until then, and every notify, load and
     * save method returns early or does nothing while it is null.
     */
    private static Context appContext;
    /**
     * Main-looper handler that runs the poll ticks and all MediaPlayer work, so both stay on the
     * UI thread.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Set while a background poll thread runs, so scheduled ticks and pollNow calls that arrive
     * meanwhile are dropped rather than queued.
     */
    private static final AtomicBoolean POLL_IN_FLIGHT = new AtomicBoolean(false);
    /**
     * The runnable now scheduled on HANDLER, kept so that stop can remove it.
     */
    private static Runnable pollTask;
    /**
     * Loop flag read by the runnable before each tick; start and stop change it under the class
     * lock.
     */
    private static boolean running = false;
    /**
     * Player for the sound now playing; it is replaced only from code posted to HANDLER and
     * cleared by its own completion or error listener.
     */
    private static MediaPlayer statusSoundPlayer;


    /**
     * Static members only; instances are never created.
     */
    private OrderStatusNotifier() {}

    /**
     * Safe to call repeatedly: every call refreshes appContext and creates the channels again,
     * which the platform allows for an existing id, but the running flag keeps a single polling
     * loop. The first tick is posted at once, so a poll begins right after the main thread is
     * free.
     */
    public static synchronized void start(Context context) {
        if (context == null) return;
        appContext = context.getApplicationContext();
        createChannel(appContext);
        createStatusSoundChannels(appContext);
        if (running) return;
        running = true;
        // Each tick polls and then posts itself again; checking running first lets a tick that was
        // already dequeued when stop ran end the loop instead of rescheduling.
        pollTask = new Runnable() {
            @Override
            public void run() {
                if (!running) return;
                pollOnce();
                HANDLER.postDelayed(this, INTERVAL_MS);
            }
        };
        HANDLER.post(pollTask);
    }

    /**
     * Ends the loop by clearing the flag and removing the pending tick; a poll thread that has
     * already started still runs to the end and may still notify and save baselines.
     */
    public static synchronized void stop() {
        running = false;
        if (pollTask != null) HANDLER.removeCallbacks(pollTask);
        pollTask = null;
    }

    /**
     * Drops all baselines, so the next poll silently records fresh state instead of comparing
     * against older data; it does nothing before start has set appContext.
     */
    public static void clearBaseline() {
        if (appContext == null) return;
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_ORDER_BASELINE)
                .remove(KEY_ORDER_RESTAURANT_BASELINE)
                .remove(KEY_PRODUCT_BASELINE)
                .remove(KEY_RESTAURANT_BASELINE)
                .remove(KEY_CATEGORY_BASELINE)
                .apply();
    }

    /**
     * Runs one poll straight away from any thread, under the same login check and in-flight guard
     * as the scheduled ticks.
     */
    public static void pollNow() {
        pollOnce();
    }

    /**
     * Returns at once when no session is logged in; otherwise compareAndSet claims the flag so at
     * most one worker thread runs, and the finally block always releases it, even when a step
     * throws.
     */
    private static void pollOnce() {
        if (!SessionManager.get().logged()) return;
        if (!POLL_IN_FLIGHT.compareAndSet(false, true)) return;
        new Thread(() -> {
            try {
                // The four checks run one after another on the worker thread; each catches its own
                // parse errors, so a bad reply for one route does not stop the rest.
                pollOrders();
                pollProducts();
                pollRestaurants();
                pollCategories();
            } catch (Exception ignored) {
            } finally {
                POLL_IN_FLIGHT.set(false);
            }
        }, "rm-notification-poll").start();
    }

    /**
     * Builds two snapshots from the orders reply: order id to overall status, and an
     * order|restaurant key to the per-restaurant status for orders that carry restaurant groups.
     * If any order in the reply has groups, the whole poll uses the per-restaurant comparison and
     * skips the overall one; otherwise overall statuses are compared. Orders with an empty id are
     * ignored, and an order with an empty status stays out of the overall map.
     */
    private static void pollOrders() {
        String raw = httpGet("orders/list");
        // An empty string means a network failure or a non-2xx reply, so the baselines stay as
        // they were.
        if (raw.isEmpty()) return;
        try {
            JSONObject response = new JSONObject(raw);
            // A reply without success set to true is treated like a failed fetch and changes
            // nothing.
            if (!response.optBoolean("success", false)) return;
            JSONArray orders = arrayData(response, "orders");
            Map<String, String> latest = new HashMap<>();
            Map<String, String> latestRestaurant = new HashMap<>();
            boolean hasRestaurantGroups = false;
            for (int i = 0; i < orders.length(); i++) {
                JSONObject order = orders.optJSONObject(i);
                if (order == null) continue;
                String id = order.optString("id", "").trim();
                String status = order.optString("status", "").trim();
                if (id.isEmpty()) continue;
                if (!status.isEmpty()) latest.put(id, status);

                // Group keys look like 12|7; a group with no id falls back to its array index, so
                // the third group of order 12 becomes 12|2.
                JSONArray groups = restaurantGroups(order);
                if (groups.length() > 0) {
                    hasRestaurantGroups = true;
                    for (int g = 0; g < groups.length(); g++) {
                        JSONObject group = groups.optJSONObject(g);
                        if (group == null) continue;
                        String rid = restaurantId(group, g);
                        String gs = group.optString("status", "").trim();
                        // A group is recorded only when both its restaurant key and its status are
                        // non-empty, so a group with no status can never produce a change.
                        if (!rid.isEmpty() && !gs.isEmpty()) latestRestaurant.put(id + "|" + rid, gs);
                    }
                }
            }

            Map<String, String> old = loadStringMap(KEY_ORDER_BASELINE);
            Map<String, String> oldRestaurant = loadStringMap(KEY_ORDER_RESTAURANT_BASELINE);
            // The per-restaurant path decides by whether this reply has groups, not by whether the
            // saved baseline does.
            if (hasRestaurantGroups) {
                if (oldRestaurant.isEmpty()) {
                    // First per-restaurant look only records state. Avoid startup spam.
                    saveStringMap(KEY_ORDER_RESTAURANT_BASELINE, latestRestaurant);
                    // The overall baseline is seeded here too, so a later poll without groups does
                    // not treat its first look as a comparison.
                    if (old.isEmpty()) saveStringMap(KEY_ORDER_BASELINE, latest);
                    return;
                }

                // Gathers the changes per order id, so a single notification covers every
                // restaurant of that order that changed in the same poll.
                Map<String, JSONArray> changedByOrder = new HashMap<>();
                for (Map.Entry<String, String> entry : latestRestaurant.entrySet()) {
                    String key = entry.getKey();
                    String newStatus = entry.getValue();
                    String oldStatus = oldRestaurant.get(key);
                    // Only keys present in both snapshots whose status differs, ignoring case,
                    // count as changes; a group seen for the first time is stored silently, and a
                    // vanished group is just dropped.
                    if (oldStatus == null || oldStatus.equalsIgnoreCase(newStatus)) continue;
                    String orderId = key;
                    String rid = "";
                    // Splits at the first bar; sep must be above zero, so a key that starts with
                    // the bar keeps the whole key as the order id and an empty restaurant id.
                    int sep = key.indexOf('|');
                    if (sep > 0) {
                        orderId = key.substring(0, sep);
                        rid = key.substring(sep + 1);
                    }
                    JSONObject order = findById(orders, orderId);
                    // The group lookup uses the same id-or-index rule that built the key, so the
                    // two match as long as the reply keeps the group order stable.
                    JSONObject group = findRestaurantGroup(order, rid);
                    JSONArray changes = changedByOrder.get(orderId);
                    if (changes == null) {
                        changes = new JSONArray();
                        changedByOrder.put(orderId, changes);
                    }
                    // Each change object stores restaurant_name, so restaurantName can read it
                    // back later as if it were a group.
                    try {
                        JSONObject change = new JSONObject();
                        change.put("restaurant_id", rid);
                        change.put("restaurant_name", restaurantName(group, order));
                        change.put("old_status", oldStatus);
                        change.put("status", newStatus);
                        changes.put(change);
                    } catch (Exception ignored) {}
                }

                for (Map.Entry<String, JSONArray> entry : changedByOrder.entrySet()) {
                    String orderId = entry.getKey();
                    JSONObject order = findById(orders, orderId);
                    JSONArray changes = entry.getValue();
                    // Computed per order from this poll's snapshot, so the final restaurant to
                    // deliver triggers the all-delivered message.
                    boolean allDelivered = allRestaurantsDelivered(order, latestRestaurant, orderId);
                    // The overall status comes from the order record, defaulting to updated; the
                    // old status passed on is that of the first change gathered, whose place
                    // follows HashMap iteration.
                    String newStatus = order == null ? "updated" : order.optString("status", "updated");
                    String oldStatus = changes.length() > 0 ? changes.optJSONObject(0).optString("old_status", "") : "";
                    notifyMultiRestaurantStatusChanged(orderId, oldStatus, newStatus, order, changes, allDelivered);
                }

                // The restaurant baseline is replaced as a whole, so groups no longer reported are
                // forgotten.
                saveStringMap(KEY_ORDER_RESTAURANT_BASELINE, latestRestaurant);
                // The overall map is saved only when it holds entries, so a reply with groups but
                // no overall statuses keeps the previous overall baseline.
                if (!latest.isEmpty()) saveStringMap(KEY_ORDER_BASELINE, latest);
                return;
            }

            // Here emptiness, not key presence, marks a missing baseline: while the account has no
            // orders every poll records again, and the first order that appears is stored without
            // a notification.
            if (old.isEmpty()) {
                saveStringMap(KEY_ORDER_BASELINE, latest);
                return;
            }

            boolean changed = false;
            for (Map.Entry<String, String> entry : latest.entrySet()) {
                String orderId = entry.getKey();
                String newStatus = entry.getValue();
                String oldStatus = old.get(orderId);
                // Example: old {5: preparing} and latest {5: ready, 6: confirmed} notify only
                // order 5; order 6 is new and is stored silently.
                if (oldStatus != null && !oldStatus.equalsIgnoreCase(newStatus)) {
                    JSONObject changedOrder = findById(orders, orderId);
                    notifyOrderStatusChanged(orderId, oldStatus, newStatus, changedOrder);
                }
                // changed also turns true for new ids, because equalsIgnoreCase(null) is false;
                // together with the size check below it skips rewriting preferences when nothing
                // moved.
                if (!newStatus.equalsIgnoreCase(old.get(orderId))) changed = true;
            }
            if (changed || old.size() != latest.size()) saveStringMap(KEY_ORDER_BASELINE, latest);
        } catch (Exception ignored) {
        }
    }

    /**
     * Looks for the per-restaurant array under five alternative field names, first on the order
     * and then inside a nested data object, and returns the first array found. It never returns
     * null, so callers can loop on length directly.
     */
    private static JSONArray restaurantGroups(JSONObject order) {
        if (order == null) return new JSONArray();
        String[] keys = {"restaurant_groups", "order_restaurants", "restaurants", "restaurant_orders", "restaurantGroups"};
        for (String key : keys) {
            JSONArray arr = order.optJSONArray(key);
            if (arr != null) return arr;
        }
        JSONObject data = order.optJSONObject("data");
        if (data != null) {
            for (String key : keys) {
                JSONArray arr = data.optJSONArray(key);
                if (arr != null) return arr;
            }
        }
        return new JSONArray();
    }

    /**
     * Takes restaurant_id, then id, then restaurantId, each trimmed; if all are empty, or the
     * group is null, the index as text is used, as in pollOrders.
     */
    private static String restaurantId(JSONObject group, int fallbackIndex) {
        if (group == null) return String.valueOf(fallbackIndex);
        String id = group.optString("restaurant_id", "").trim();
        if (id.isEmpty()) id = group.optString("id", "").trim();
        if (id.isEmpty()) id = group.optString("restaurantId", "").trim();
        return id.isEmpty() ? String.valueOf(fallbackIndex) : id;
    }

    /**
     * Returns null when the order is null, has no groups or has no matching group; restaurantName
     * then falls back to the order's own name.
     */
    private static JSONObject findRestaurantGroup(JSONObject order, String restaurantId) {
        JSONArray groups = restaurantGroups(order);
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.optJSONObject(i);
            if (g == null) continue;
            if (restaurantId.equals(restaurantId(g, i))) return g;
        }
        return null;
    }

    /**
     * Tries the group's restaurant_name, then its name, then the order's restaurant_name, then the
     * literal Restaurant; blank values count as missing at every step.
     */
    private static String restaurantName(JSONObject group, JSONObject order) {
        if (group != null) {
            String name = group.optString("restaurant_name", "").trim();
            if (name.isEmpty()) name = group.optString("name", "").trim();
            if (!name.isEmpty()) return name;
        }
        return order == null ? "Restaurant" : safeText(order.optString("restaurant_name", ""), "Restaurant");
    }

    /**
     * True only when every non-null group is delivered after normalizing, preferring this poll's
     * snapshot and falling back to the group's own status field; with no groups it judges the
     * order's overall status. If every group entry is null, nothing is checked and the result is
     * true.
     */
    private static boolean allRestaurantsDelivered(JSONObject order, Map<String, String> latestRestaurant, String orderId) {
        JSONArray groups = restaurantGroups(order);
        if (groups.length() == 0) return normalizeStatus(order == null ? "" : order.optString("status", "")).equals("delivered");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.optJSONObject(i);
            if (g == null) continue;
            String key = orderId + "|" + restaurantId(g, i);
            String status = latestRestaurant.get(key);
            if (status == null) status = g.optString("status", "");
            if (!"delivered".equals(normalizeStatus(status))) return false;
        }
        return true;
    }

    /**
     * Builds one notification per order that lists each restaurant's old and new status; the last
     * change gathered decides the sound, icon, colour and status sent to the activity. In the
     * foreground the delivered-order activity opens directly on the main thread; otherwise the
     * notification is posted only when permission allows. changes can't be empty past the guard,
     * because pollOrders adds an order only after it has a change.
     */
    private static void notifyMultiRestaurantStatusChanged(String orderId, String oldStatus, String overallStatus, JSONObject order, JSONArray changes, boolean allDelivered) {
        Context ctx = appContext;
        if (ctx == null || changes == null || changes.length() == 0) return;

        // Every element of changes is a JSONObject added by pollOrders, so taking the last one
        // can't yield null here.
        String primaryStatus = changes.optJSONObject(changes.length() - 1).optString("status", overallStatus);
        // The sound is tied to the restaurant status that changed, not the overall one, and plays
        // only in the foreground, as playStatusSound checks.
        playStatusSound(ctx, primaryStatus);
        String restaurant = order == null ? "" : order.optString("restaurant_name", "").trim();
        String total = order == null ? "" : order.optString("total", "").trim();
        String payment = order == null ? "" : order.optString("payment", "").trim();
        String address = order == null ? "" : order.optString("address", "").trim();
        String city = order == null ? "" : order.optString("city", "").trim();
        String pin = order == null ? "" : order.optString("pin", "").trim();
        String created = order == null ? "" : order.optString("created_at", "").trim();
        JSONArray items = order == null ? null : order.optJSONArray("items");
        int itemCount = items == null ? 0 : items.length();
        // The summary ends with • Order Update, so extractOrderStatus in populateBigView reads
        // Order Update as the status, which selects the generic messages and the first timeline
        // step.
        String summary = iconForStatus(primaryStatus) + " Order #" + orderId + " • Order Update";
        StringBuilder detail = new StringBuilder();
        detail.append("Restaurant status updates:");
        for (int i = 0; i < changes.length(); i++) {
            JSONObject c = changes.optJSONObject(i);
            if (c == null) continue;
            detail.append("\n\n").append("🍽️ ").append(restaurantName(c, order)).append("\n")
                    .append(prettyStatus(c.optString("old_status", ""))).append(" → ")
                    .append(prettyStatus(c.optString("status", "")));
        }
        // The celebration line replaces the overall-status line; the two are never shown together.
        if (allDelivered) detail.append("\n\n🎉 All restaurant orders have been delivered.");
        else if (!overallStatus.isEmpty()) detail.append("\n\nOverall Order Status: ").append(prettyStatus(overallStatus));
        // The order-level restaurant line is added only for a single change, where it can't clash
        // with a list of several restaurants.
        if (!restaurant.isEmpty() && changes.length() == 1) detail.append("\nRestaurant: ").append(restaurant);
        if (itemCount > 0) detail.append("\nItems: ").append(itemCount);
        if (!total.isEmpty()) detail.append("\nTotal Amount: ₹").append(total);
        if (!payment.isEmpty()) detail.append("\nPayment: ").append(payment);
        // Address A, city B and pin 123 give Delivery To: A, B - 123; a missing part drops its
        // separator, so city and pin alone give B - 123.
        if (!address.isEmpty() || !city.isEmpty() || !pin.isEmpty()) {
            detail.append("\nDelivery To: ");
            boolean added = false;
            if (!address.isEmpty()) { detail.append(address); added = true; }
            if (!city.isEmpty()) { if (added) detail.append(", "); detail.append(city); added = true; }
            if (!pin.isEmpty()) { if (added) detail.append(" - "); detail.append(pin); }
        }
        if (!created.isEmpty()) detail.append("\nOrder Time: ").append(created);

        Intent intent = new Intent(ctx, OrdersActivity.class);
        intent.putExtra("notification_order_id", orderId);
        // SINGLE_TOP with CLEAR_TOP reuses an existing orders screen instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The offset of 18000 keeps this apart from the single-restaurant notification for the
        // same order, which uses the bare base, and above the catalogue notifications.
        int notificationId = NOTIFICATION_ID_BASE + safeId(orderId) + 18000;
        pendingIntent(ctx, notificationId, intent);

        Intent deliveredIntent = new Intent(ctx, OrderDeliveredActivity.class);
        deliveredIntent.putExtra("order_id", orderId);
        deliveredIntent.putExtra("old_status", oldStatus);
        // Delivered is sent when every restaurant is delivered; otherwise it is the status of the
        // last change gathered.
        deliveredIntent.putExtra("status", allDelivered ? "Delivered" : primaryStatus);
        // With several changes the activity gets a generic label rather than one restaurant's
        // name.
        deliveredIntent.putExtra("restaurant", changes.length() == 1 ? restaurantName(changes.optJSONObject(0), order) : "Multiple Restaurants");
        deliveredIntent.putExtra("total", total);
        deliveredIntent.putExtra("payment", payment);
        deliveredIntent.putExtra("address", address);
        deliveredIntent.putExtra("city", city);
        deliveredIntent.putExtra("pin", pin);
        deliveredIntent.putExtra("created_at", created);
        deliveredIntent.putExtra("item_count", itemCount);
        // The raw change list goes over as JSON text, so the activity can show each restaurant's
        // transition.
        deliveredIntent.putExtra("restaurant_updates", changes.toString());
        // NEW_TASK is needed because the intent may be started from the application context rather
        // than an activity.
        deliveredIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent popupPi = pendingIntent(ctx, notificationId, deliveredIntent);

        // In the foreground no notification is posted and the notification permission is not
        // checked; the activity is started from the main thread.
        if (App.isAppVisible()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                try { ctx.startActivity(deliveredIntent); } catch (Exception ignored) {}
            });
        } else {
            if (!notificationsAllowed(ctx)) return;
            postOrderStatusNotification(
                    ctx,
                    notificationId,
                    "Order Update",
                    summary,
                    detail.toString(),
                    iconForStatusResource(primaryStatus),
                    colorForStatus(primaryStatus),
                    popupPi,
                    "VIEW ORDER",
                    popupPi,
                    primaryStatus
            );
        }
    }

    /**
     * Snapshot of product id to trimmed name, restaurant and price; products with an empty id or a
     * missing or non-numeric price are skipped, so a product that loses its price is then reported
     * as unavailable.
     */
    private static void pollProducts() {
        String raw = httpGet("foods/products");
        if (raw.isEmpty()) return;
        try {
            JSONObject response = new JSONObject(raw);
            if (!response.optBoolean("success", false)) return;
            JSONArray products = arrayData(response, "products");
            Map<String, ProductSnapshot> latest = new HashMap<>();
            for (int i = 0; i < products.length(); i++) {
                JSONObject p = products.optJSONObject(i);
                if (p == null) continue;
                String id = p.optString("id", "").trim();
                if (id.isEmpty()) continue;
                double price = p.optDouble("price", Double.NaN);
                if (Double.isNaN(price)) continue;
                latest.put(id, new ProductSnapshot(
                        p.optString("name", "Food").trim(),
                        p.optString("restaurant_name", "Restaurant").trim(),
                        price
                ));
            }

            Map<String, ProductSnapshot> old = loadProductMap();
            // The baseline test is key presence, so an empty first menu still counts as recorded
            // and foods added later are announced.
            if (!hasBaseline(KEY_PRODUCT_BASELINE)) {
                saveProductMap(latest);
                return;
            }

            for (Map.Entry<String, ProductSnapshot> entry : latest.entrySet()) {
                String productId = entry.getKey();
                ProductSnapshot current = entry.getValue();
                ProductSnapshot previous = old.get(productId);
                // A new id is announced as a new food, and continue skips the price and name
                // checks for it.
                if (previous == null) {
                    notifyNewFood(productId, current);
                    continue;
                }
                // Differences under 0.005 count as rounding noise; 99.99 to 100.00 differs by 0.01
                // and notifies, and a rename check follows independently, so both can fire for one
                // product.
                if (Math.abs(previous.price - current.price) >= 0.005) {
                    notifyPriceChange(productId, previous, current);
                }
                if (!safeEquals(previous.name, current.name)) {
                    notifyFoodRenamed(productId, previous, current);
                }
            }

            // Foods missing from the latest menu response are reported as unavailable.
            for (Map.Entry<String, ProductSnapshot> entry : old.entrySet()) {
                if (!latest.containsKey(entry.getKey())) {
                    notifyFoodUnavailable(entry.getKey(), entry.getValue());
                }
            }
            // Saving after the diff makes each change notify only once; a product that returns
            // after vanishing is announced as new.
            saveProductMap(latest);
        } catch (Exception ignored) {
        }
    }

    /**
     * Same baseline pattern as products, keyed by restaurant id; only additions, name changes and
     * removals notify, while location and rating changes are saved silently.
     */
    private static void pollRestaurants() {
        String raw = httpGet("foods/restaurants");
        if (raw.isEmpty()) return;
        try {
            JSONObject response = new JSONObject(raw);
            if (!response.optBoolean("success", false)) return;
            JSONArray restaurants = arrayData(response, "restaurants");
            Map<String, RestaurantSnapshot> latest = new HashMap<>();
            for (int i = 0; i < restaurants.length(); i++) {
                JSONObject r = restaurants.optJSONObject(i);
                if (r == null) continue;
                String id = r.optString("id", "").trim();
                if (id.isEmpty()) continue;
                latest.put(id, new RestaurantSnapshot(
                        r.optString("name", "Restaurant"),
                        r.optString("location", ""),
                        r.optDouble("rating", 0)
                ));
            }
            Map<String, RestaurantSnapshot> old = loadRestaurantMap();
            if (!hasBaseline(KEY_RESTAURANT_BASELINE)) {
                // The first poll after a fresh start or clearBaseline only records, so existing
                // restaurants are not announced.
                saveRestaurantMap(latest);
                return;
            }
            for (Map.Entry<String, RestaurantSnapshot> e : latest.entrySet()) {
                RestaurantSnapshot prev = old.get(e.getKey());
                if (prev == null) notifyNewRestaurant(e.getKey(), e.getValue());
                else if (!safeEquals(prev.name, e.getValue().name)) notifyRestaurantRenamed(e.getKey(), prev, e.getValue());
            }
            for (Map.Entry<String, RestaurantSnapshot> e : old.entrySet()) {
                if (!latest.containsKey(e.getKey())) notifyRestaurantUnavailable(e.getKey(), e.getValue());
            }
            saveRestaurantMap(latest);
        } catch (Exception ignored) {}
    }

    /**
     * Same baseline pattern keyed by category id; only additions, renames and removals notify, and
     * a changed item count is saved silently.
     */
    private static void pollCategories() {
        String raw = httpGet("foods/categories");
        if (raw.isEmpty()) return;
        try {
            JSONObject response = new JSONObject(raw);
            if (!response.optBoolean("success", false)) return;
            JSONArray categories = arrayData(response, "categories");
            Map<String, CategorySnapshot> latest = new HashMap<>();
            for (int i = 0; i < categories.length(); i++) {
                JSONObject c = categories.optJSONObject(i);
                if (c == null) continue;
                String id = c.optString("id", "").trim();
                if (id.isEmpty()) continue;
                latest.put(id, new CategorySnapshot(c.optString("name", "Category"), c.optInt("items_count", 0)));
            }
            Map<String, CategorySnapshot> old = loadCategoryMap();
            if (!hasBaseline(KEY_CATEGORY_BASELINE)) {
                saveCategoryMap(latest);
                return;
            }
            for (Map.Entry<String, CategorySnapshot> e : latest.entrySet()) {
                CategorySnapshot prev = old.get(e.getKey());
                if (prev == null) notifyNewCategory(e.getKey(), e.getValue());
                else if (!safeEquals(prev.name, e.getValue().name)) notifyCategoryRenamed(e.getKey(), prev, e.getValue());
            }
            for (Map.Entry<String, CategorySnapshot> e : old.entrySet()) {
                if (!latest.containsKey(e.getKey())) notifyCategoryUnavailable(e.getKey(), e.getValue());
            }
            saveCategoryMap(latest);
        } catch (Exception ignored) {}
    }

    /**
     * Accepts data as a bare array, or as an object holding the array under the given key or under
     * items; any other shape gives an empty array, so it compares as an empty list.
     */
    private static JSONArray arrayData(JSONObject response, String objectKey) {
        JSONArray array = response.optJSONArray("data");
        if (array != null) return array;
        JSONObject data = response.optJSONObject("data");
        if (data != null) {
            array = data.optJSONArray(objectKey);
            if (array == null) array = data.optJSONArray("items");
        }
        return array == null ? new JSONArray() : array;
    }

    /**
     * Linear search comparing optString("id") exactly and without trimming; numeric ids compare by
     * their text form, so 12 matches "12".
     */
    private static JSONObject findById(JSONArray array, String id) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && id.equals(item.optString("id", ""))) return item;
        }
        return null;
    }

    /**
     * Notification for a change in an order's single overall status, built the same way as the
     * multi-restaurant one. A null order record leaves only the status line and the tap hint in
     * the body.
     */
    private static void notifyOrderStatusChanged(String orderId, String oldStatus, String newStatus, JSONObject order) {
        Context ctx = appContext;
        if (ctx == null) return;

        playStatusSound(ctx, newStatus);
        String created = "";
        String restaurant = order == null ? "" : order.optString("restaurant_name", "").trim();
        String total = order == null ? "" : order.optString("total", "").trim();
        String payment = order == null ? "" : order.optString("payment", "").trim();
        String address = order == null ? "" : order.optString("address", "").trim();
        String city = order == null ? "" : order.optString("city", "").trim();
        String pin = order == null ? "" : order.optString("pin", "").trim();
        if (order != null) {
            created = order.optString("created_at", "").trim();
        }
        JSONArray items = order == null ? null : order.optJSONArray("items");
        int itemCount = items == null ? 0 : items.length();

        String prettyOld = prettyStatus(oldStatus);
        String prettyNew = prettyStatus(newStatus);
        // The text after the bullet is read back as the status, and the text between Order # and
        // the bullet as the id, by populateBigView; changing this format changes the custom
        // layout.
        String summary = iconForStatus(newStatus) + " Order #" + orderId + "  •  " + prettyNew;
        StringBuilder detail = new StringBuilder();
        // The labels Restaurant, Items, Total Amount, Payment and Delivery To are parsed back by
        // orderDetailLine, so renaming one here leaves its row in the custom view on the fallback
        // text.
        detail.append("Status: ").append(prettyOld).append("  →  ").append(prettyNew);
        if (!restaurant.isEmpty()) detail.append("\nRestaurant: ").append(restaurant);
        if (itemCount > 0) detail.append("\nItems: ").append(itemCount);
        if (!total.isEmpty()) detail.append("\nTotal Amount: ₹").append(total);
        if (!payment.isEmpty()) detail.append("\nPayment: ").append(payment);
        if (!address.isEmpty() || !city.isEmpty() || !pin.isEmpty()) {
            detail.append("\nDelivery To: ");
            boolean added = false;
            if (!address.isEmpty()) { detail.append(address); added = true; }
            if (!city.isEmpty()) { if (added) detail.append(", "); detail.append(city); added = true; }
            if (!pin.isEmpty()) { if (added) detail.append(" - "); detail.append(pin); }
        }
        if (!created.isEmpty()) detail.append("\nOrder Time: ").append(created);
        detail.append("\n\nTap to view your updated order status.");

        Intent intent = new Intent(ctx, OrderDeliveredActivity.class);
        intent.putExtra("order_id", orderId);
        intent.putExtra("old_status", oldStatus);
        intent.putExtra("status", newStatus);
        intent.putExtra("restaurant", restaurant);
        intent.putExtra("total", total);
        intent.putExtra("payment", payment);
        intent.putExtra("address", address);
        intent.putExtra("city", city);
        intent.putExtra("pin", pin);
        intent.putExtra("created_at", created);
        intent.putExtra("item_count", itemCount);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // For order 5000: 5000 & 4095 = 904, giving id 42904; a later update to the same order
        // replaces that notification.
        int notificationId = NOTIFICATION_ID_BASE + safeId(orderId);
        // The same PendingIntent serves as tap target, action button and full-screen intent.
        PendingIntent popupPi = pendingIntent(ctx, notificationId, intent);

        int icon = iconForStatusResource(newStatus);
        int accent = colorForStatus(newStatus);

        // In the foreground the activity opens directly and no notification is posted.
        if (App.isAppVisible()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                try { ctx.startActivity(intent); } catch (Exception ignored) {}
            });
        } else {
            if (!notificationsAllowed(ctx)) return;
            postOrderStatusNotification(
                    ctx,
                    notificationId,
                    "Order Update",
                    summary,
                    detail.toString(),
                    icon,
                    accent,
                    popupPi,
                    "VIEW ORDER",
                    popupPi,
                    newStatus
            );
        }
    }

    /**
     * The direction comes from comparing prices, and the percentage is relative to the old price,
     * left out when that price is zero or less. Example: 200.00 to 250.00 gives Price Increased
     * (25%), ₹200.00 → ₹250.00 and Change: +₹50.00.
     */
    private static void notifyPriceChange(String productId, ProductSnapshot previous, ProductSnapshot current) {
        Context ctx = appContext;
        if (!notificationsAllowed(ctx)) return;
        boolean up = current.price > previous.price;
        double delta = Math.abs(current.price - previous.price);
        String direction = up ? "Price Increased" : "Price Dropped";
        String arrow = up ? "↑" : "↓";
        String percent = previous.price > 0 ? String.format(Locale.US, " (%.0f%%)", (delta / previous.price) * 100.0) : "";
        String summary = arrow + " " + safeText(current.name, "Food") + "  •  ₹" + money(previous.price) + " → ₹" + money(current.price);

        StringBuilder detail = new StringBuilder();
        detail.append(direction).append(percent);
        detail.append("\nFood: ").append(safeText(current.name, "Food"));
        detail.append("\nRestaurant: ").append(safeText(current.restaurant, "Restaurant"));
        detail.append("\nPrevious Price: ₹").append(money(previous.price));
        detail.append("\nNew Price: ₹").append(money(current.price));
        detail.append("\nChange: ").append(up ? "+₹" : "-₹").append(money(delta));
        detail.append("\n\nTap VIEW FOOD to see the latest price.");

        // Minimal product JSON for ProductActivity's product extra, rebuilt from the snapshot
        // because the full record is not kept.
        JSONObject product = new JSONObject();
        try {
            product.put("id", productId);
            product.put("name", current.name);
            product.put("restaurant_name", current.restaurant);
            product.put("price", current.price);
        } catch (Exception ignored) {}

        Intent intent = new Intent(ctx, ProductActivity.class);
        intent.putExtra("product", product.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Offset 2000 sets price notifications apart from order ones; a later change to the same
        // product replaces the earlier notice.
        int notificationId = NOTIFICATION_ID_BASE + safeId(productId) + 2000;
        PendingIntent pi = pendingIntent(ctx, notificationId, intent);
        postNotification(ctx, notificationId, "Menu Price Update", summary, detail.toString(), up ? R.drawable.ic_notify_price_up : R.drawable.ic_notify_price_down, up ? Color.rgb(220, 82, 35) : Color.rgb(26,145,76), pi, "VIEW FOOD");
    }

    /**
     * Announces a product id not found in the baseline, showing its current price and opening the
     * product screen.
     */
    private static void notifyNewFood(String productId, ProductSnapshot product) {
        Context ctx = appContext;
        if (!notificationsAllowed(ctx)) return;
        String summary = "✨ New Food Added  •  " + safeText(product.name, "New Food");
        String detail = "A new dish is now available on SPICE ROUTE KITCHEN."
                + "\nFood: " + safeText(product.name, "New Food")
                + "\nRestaurant: " + safeText(product.restaurant, "Restaurant")
                + "\nCurrent Price: ₹" + money(product.price)
                + "\n\nTap VIEW FOOD to explore it.";

        JSONObject obj = new JSONObject();
        try {
            obj.put("id", productId);
            obj.put("name", product.name);
            obj.put("restaurant_name", product.restaurant);
            obj.put("price", product.price);
        } catch (Exception ignored) {}
        Intent intent = new Intent(ctx, ProductActivity.class);
        intent.putExtra("product", obj.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Offset 4000 gives new-food notices their own id range per product.
        int notificationId = NOTIFICATION_ID_BASE + safeId(productId) + 4000;
        PendingIntent pi = pendingIntent(ctx, notificationId, intent);
        postNotification(ctx, notificationId, "New Food Alert", summary, detail, R.drawable.ic_notify_new_food, Color.rgb(238,92,38), pi, "VIEW FOOD");
    }

    /**
     * Reports a name change; both names are shown as stored, trimmed but without fallback text.
     */
    private static void notifyFoodRenamed(String productId, ProductSnapshot previous, ProductSnapshot current) {
        notifyGenericFoodUpdate(
                NOTIFICATION_ID_BASE + safeId(productId) + 5000,
                "Food Menu Updated",
                "✏️ " + current.name,
                "The dish name was updated.\nPrevious: " + previous.name + "\nNow: " + current.name +
                        "\nRestaurant: " + safeText(current.restaurant, "Restaurant") + "\nPrice: ₹" + money(current.price),
                R.drawable.ic_notify_generic,
                Color.rgb(107,86,196),
                productId,
                current
        );
    }

    /**
     * Reports a product that is in the baseline but not in the latest reply, with its last saved
     * price.
     */
    private static void notifyFoodUnavailable(String productId, ProductSnapshot product) {
        notifyGenericFoodUpdate(
                NOTIFICATION_ID_BASE + safeId(productId) + 6000,
                "Food Availability Update",
                "⚠️ " + product.name + " is unavailable",
                "This food is currently not available on SPICE ROUTE KITCHEN." +
                        "\nRestaurant: " + safeText(product.restaurant, "Restaurant") +
                        "\nLast seen price: ₹" + money(product.price),
                R.drawable.ic_notify_unavailable,
                Color.rgb(211,79,58),
                productId,
                product
        );
    }

    /**
     * Shared path for renamed and unavailable foods: it builds the same product JSON as the price
     * and new-food notices, so the product screen opens with the snapshot data, and appends the
     * tap hint.
     */
    private static void notifyGenericFoodUpdate(int notificationId, String title, String summary, String detail, int icon, int accent, String productId, ProductSnapshot product) {
        Context ctx = appContext;
        if (!notificationsAllowed(ctx)) return;
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", productId);
            obj.put("name", product.name);
            obj.put("restaurant_name", product.restaurant);
            obj.put("price", product.price);
        } catch (Exception ignored) {}
        Intent intent = new Intent(ctx, ProductActivity.class);
        intent.putExtra("product", obj.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = pendingIntent(ctx, notificationId, intent);
        postNotification(ctx, notificationId, title, summary, detail + "\n\nTap VIEW FOOD for details.", icon, accent, pi, "VIEW FOOD");
    }

    /**
     * The rating is printed with two decimals through money, so 4.5 shows as 4.50; an empty
     * location drops its line.
     */
    private static void notifyNewRestaurant(String id, RestaurantSnapshot r) {
        notifyCatalogUpdate(NOTIFICATION_ID_BASE + safeId(id) + 8000,
                "New Restaurant",
                "🍽️ " + r.name,
                "A new restaurant is now available on SPICE ROUTE KITCHEN.\nRestaurant: " + r.name + (r.location.isEmpty() ? "" : "\nLocation: " + r.location) + "\nRating: " + money(r.rating),
                R.drawable.ic_notify_restaurant,
                Color.rgb(238, 92, 38));
    }

    /**
     * Offset 9000 keeps rename notices apart from new-restaurant notices for the same id.
     */
    private static void notifyRestaurantRenamed(String id, RestaurantSnapshot old, RestaurantSnapshot current) {
        notifyCatalogUpdate(NOTIFICATION_ID_BASE + safeId(id) + 9000,
                "Restaurant Update",
                "✏️ Restaurant name updated",
                "Previous name: " + old.name + "\nNew name: " + current.name + (current.location.isEmpty() ? "" : "\nLocation: " + current.location),
                R.drawable.ic_notify_restaurant,
                Color.rgb(238, 92, 38));
    }

    /**
     * Reported when a restaurant id from the baseline is missing from the latest reply.
     */
    private static void notifyRestaurantUnavailable(String id, RestaurantSnapshot r) {
        notifyCatalogUpdate(NOTIFICATION_ID_BASE + safeId(id) + 10000,
                "Restaurant Availability",
                "⚠️ " + r.name + " is unavailable",
                "This restaurant is currently not available in the app.\nRestaurant: " + r.name + (r.location.isEmpty() ? "" : "\nLocation: " + r.location),
                R.drawable.ic_notify_unavailable,
                Color.rgb(211, 79, 58));
    }

    /**
     * Offsets 11000 to 13000 give categories their own block of ids above the restaurant ones.
     */
    private static void notifyNewCategory(String id, CategorySnapshot c) {
        notifyCatalogUpdate(NOTIFICATION_ID_BASE + safeId(id) + 11000,
                "New Food Category",
                "✨ " + c.name,
                "A new food category is now available.\nCategory: " + c.name + "\nItems: " + c.itemsCount,
                R.drawable.ic_notify_category,
                Color.rgb(24, 119, 242));
    }

    /**
     * Shows the current item count next to the old and new names.
     */
    private static void notifyCategoryRenamed(String id, CategorySnapshot old, CategorySnapshot current) {
        notifyCatalogUpdate(NOTIFICATION_ID_BASE + safeId(id) + 12000,
                "Category Update",
                "✏️ Category name updated",
                "Previous name: " + old.name + "\nNew name: " + current.name + "\nItems: " + current.itemsCount,
                R.drawable.ic_notify_category,
                Color.rgb(24, 119, 242));
    }

    /**
     * Reported when a category id from the baseline is missing from the latest reply.
     */
    private static void notifyCategoryUnavailable(String id, CategorySnapshot c) {
        notifyCatalogUpdate(NOTIFICATION_ID_BASE + safeId(id) + 13000,
                "Category Availability",
                "⚠️ " + c.name + " is unavailable",
                "This category is currently not available.\nCategory: " + c.name,
                R.drawable.ic_notify_unavailable,
                Color.rgb(211, 79, 58));
    }

    /**
     * Shared path for restaurant and category updates: it opens the product list with no extras
     * and always uses the OPEN APP action.
     */
    private static void notifyCatalogUpdate(int notificationId, String title, String summary, String detail, int icon, int accent) {
        Context ctx = appContext;
        if (!notificationsAllowed(ctx)) return;
        Intent intent = new Intent(ctx, ProductsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = pendingIntent(ctx, notificationId, intent);
        postNotification(ctx, notificationId, title, summary, detail + "\n\nTap to view SPICE ROUTE KITCHEN.", icon, accent, pi, "OPEN APP");
    }

    /**
     * Posts an order notification on the sound channel matching its status. A status with no
     * sound, such as cancelled, goes through postNotification on the general channel instead.
     * Unlike postNotification, the action button is added only below Android 8, and any build
     * failure falls back to postNotification.
     */
    private static void postOrderStatusNotification(Context ctx, int notificationId, String subText, String contentTitle, String body, int icon, int accentColor, PendingIntent pi, String actionText, PendingIntent fullScreenPi, String status) {
        int statusSound = soundResourceForStatus(status);
        if (statusSound == 0) {
            postNotification(ctx, notificationId, subText, contentTitle, body, icon, accentColor, pi, actionText, fullScreenPi);
            return;
        }

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null || !notificationsAllowed(ctx)) return;

        String importantTitle = cleanNotificationTitle(subText, contentTitle);
        String importantLine = firstUsefulLine(body, contentTitle);
        Bitmap largeIcon = null;
        try { largeIcon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.rasoi_mitra_food_app_icon); } catch (Exception ignored) {}

        // soundResourceForStatus and channelIdForStatus must map the same statuses, since a
        // non-zero sound here assumes a dedicated channel exists.
        String channelId = channelIdForStatus(status);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b = new Notification.Builder(ctx, channelId);
        else b = new Notification.Builder(ctx);

        b.setSmallIcon(icon)
                .setContentTitle("SPICE ROUTE KITCHEN")
                .setContentText(importantTitle)
                .setSubText("Your Food, Our Priority ♥")
                .setStyle(new Notification.BigTextStyle().setBigContentTitle(importantTitle).bigText(body))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis())
                .setCategory(Notification.CATEGORY_STATUS)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setColor(accentColor)
                .setTicker(importantTitle)
                .setGroup(GROUP_KEY);

        // Below Android 8 there are no channels, so the sound and priority go on the notification
        // itself; from 8 on the chosen channel supplies both.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Uri soundUri = rawSoundUri(ctx, statusSound);
            if (soundUri != null) b.setSound(soundUri);
            b.setPriority(Notification.PRIORITY_HIGH);
        }
        // With a full-screen intent the system may show the activity at once for a high-priority
        // alert.
        if (fullScreenPi != null) b.setFullScreenIntent(fullScreenPi, true);
        if (largeIcon != null) b.setLargeIcon(largeIcon);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && actionText != null && !actionText.isEmpty()) {
            b.addAction(new Notification.Action.Builder(icon, actionText, pi).build());
        }

        // Custom layouts are applied only below Android 12; from 12 on the system template with
        // BigTextStyle is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            try {
                RemoteViews compact = new RemoteViews(ctx.getPackageName(), R.layout.notification_compact);
                RemoteViews big = new RemoteViews(ctx.getPackageName(), R.layout.notification_big);
                populateCompactView(compact, importantTitle, importantLine, icon);
                // The literal Order Update passed here keeps the order styling in populateBigView
                // whatever subText holds.
                populateBigView(big, "Order Update", contentTitle, body, icon, accentColor, actionText, pi);
                b.setCustomContentView(compact);
                b.setCustomBigContentView(big);
                b.setCustomHeadsUpContentView(compact);
            } catch (Throwable ignored) {}
        }

        try {
            nm.notify(notificationId, b.build());
        } catch (Throwable ignored) {
            // postNotification tries again on the general channel and has its own plain fallback.
            postNotification(ctx, notificationId, subText, contentTitle, body, icon, accentColor, pi, actionText, fullScreenPi);
        }
    }

    /**
     * Overload for notifications with no full-screen intent.
     */
    private static void postNotification(Context ctx, int notificationId, String subText, String contentTitle, String body, int icon, int accentColor, PendingIntent pi, String actionText) {
        postNotification(ctx, notificationId, subText, contentTitle, body, icon, accentColor, pi, actionText, null);
    }

    /**
     * Posts on the general channel with big-text style, a large icon and, below Android 12, custom
     * layouts; it returns quietly with no manager or no permission. If building or posting throws,
     * a plain notification with the same id, text and intents is tried, and any second failure is
     * swallowed.
     */
    private static void postNotification(Context ctx, int notificationId, String subText, String contentTitle, String body, int icon, int accentColor, PendingIntent pi, String actionText, PendingIntent fullScreenPi) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null || !notificationsAllowed(ctx)) return;

        String importantTitle = cleanNotificationTitle(subText, contentTitle);
        String importantLine = firstUsefulLine(body, contentTitle);
        Bitmap largeIcon = null;
        try { largeIcon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.rasoi_mitra_food_app_icon); } catch (Exception ignored) {}

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b = new Notification.Builder(ctx, CHANNEL_ID);
        else b = new Notification.Builder(ctx);

        b.setSmallIcon(icon)
                .setContentTitle("SPICE ROUTE KITCHEN")
                .setContentText(importantTitle)
                .setSubText("Your Food, Our Priority ♥")
                .setStyle(new Notification.BigTextStyle().setBigContentTitle(importantTitle).bigText(body))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis())
                .setCategory(Notification.CATEGORY_STATUS)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setColor(accentColor)
                .setTicker(importantTitle)
                .setGroup(GROUP_KEY);

        if (fullScreenPi != null) b.setFullScreenIntent(fullScreenPi, true);
        if (largeIcon != null) b.setLargeIcon(largeIcon);
        // DEFAULT_ALL asks for the default sound, vibration and lights on versions that predate
        // channels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            b.setPriority(Notification.PRIORITY_HIGH);
            b.setDefaults(Notification.DEFAULT_ALL);
        }
        // The action reuses the tap PendingIntent, so the button and the body open the same
        // screen.
        if (actionText != null && !actionText.isEmpty()) {
            b.addAction(new Notification.Action.Builder(icon, actionText, pi).build());
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            try {
                RemoteViews compact = new RemoteViews(ctx.getPackageName(), R.layout.notification_compact);
                RemoteViews big = new RemoteViews(ctx.getPackageName(), R.layout.notification_big);
                populateCompactView(compact, importantTitle, importantLine, icon);
                populateBigView(big, subText, contentTitle, body, icon, accentColor, actionText, pi);
                b.setCustomContentView(compact);
                b.setCustomBigContentView(big);
                b.setCustomHeadsUpContentView(compact);
            } catch (Throwable ignored) {}
        }

        try {
            nm.notify(notificationId, b.build());
        } catch (Throwable ignored) {
            // Fallback: post a plain notification if the custom one fails.
            try {
                // The fallback leaves out custom views, colour, group and large icon, which
                // reduces what can fail.
                Notification.Builder fallback;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) fallback = new Notification.Builder(ctx, CHANNEL_ID);
                else fallback = new Notification.Builder(ctx);
                fallback.setSmallIcon(icon)
                        .setContentTitle("SPICE ROUTE KITCHEN")
                        .setContentText(importantTitle)
                        .setStyle(new Notification.BigTextStyle().bigText(body))
                        .setContentIntent(pi)
                        .setAutoCancel(true)
                        .setShowWhen(true)
                        .setWhen(System.currentTimeMillis());
                if (fullScreenPi != null) fallback.setFullScreenIntent(fullScreenPi, true);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    fallback.setPriority(Notification.PRIORITY_HIGH);
                    fallback.setDefaults(Notification.DEFAULT_ALL);
                }
                if (actionText != null && !actionText.isEmpty()) {
                    fallback.addAction(new Notification.Action.Builder(icon, actionText, pi).build());
                }
                nm.notify(notificationId, fallback.build());
            } catch (Throwable ignoredAgain) {}
        }
    }

    /**
     * Fills the collapsed layout with the brand, the cleaned title, the first useful body line,
     * the app logo and the status or kind icon.
     */
    private static void populateCompactView(RemoteViews views, String title, String body, int icon) {
        views.setTextViewText(R.id.tvCompactBrand, "SPICE ROUTE KITCHEN");
        views.setTextViewText(R.id.tvCompactTitle, title);
        views.setTextViewText(R.id.tvCompactBody, body);
        views.setImageViewResource(R.id.ivCompactLogo, R.drawable.rasoi_mitra_food_app_icon);
        views.setImageViewResource(R.id.ivCompactIcon, icon);
    }

    /**
     * Fills the expanded layout in one of two styles. An Order Update subText selects the order
     * style: a heading built from the summary, a status timeline and detail rows parsed by label
     * from the body. Any other subText shows the first five useful body lines by position, each
     * with a fallback text.
     */
    private static void populateBigView(RemoteViews views, String subText, String contentTitle, String body, int icon, int accentColor, String actionText, PendingIntent pi) {
        boolean orderStyle = "Order Update".equalsIgnoreCase(subText);
        String heading = orderStyle ? orderTitleFromContent(contentTitle) : cleanNotificationTitle(subText, contentTitle);
        String[] lines = nonEmptyLines(body);
        views.setTextViewText(R.id.tvBigBrand, "SPICE ROUTE KITCHEN");
        views.setTextViewText(R.id.tvBigTagline, "Your Food, Our Priority ♥");
        views.setTextViewText(R.id.tvBigNow, "now");
        views.setImageViewResource(R.id.ivBigLogo, R.drawable.rasoi_mitra_food_app_icon);
        views.setImageViewResource(R.id.ivBigIcon, icon);
        views.setTextViewText(R.id.tvBigTitle, heading);
        views.setOnClickPendingIntent(R.id.tvAction, pi);
        views.setTextViewText(R.id.tvAction, actionText != null && !actionText.isEmpty() ? actionText + "  ›" : "OPEN APP  ›");
        int circle = iconCircleForAccent(accentColor);
        // The icon frame background is picked from the accent colour by iconCircleForAccent.
        views.setInt(R.id.heroIconFrame, "setBackgroundResource", circle);

        // The strip is made visible before applyOrderTimeline, which may hide it again for a
        // cancelled order, so this order of calls matters.
        if (orderStyle) {
            String status = extractOrderStatus(contentTitle);
            views.setTextViewText(R.id.tvBigMessage, statusMessage(status));
            views.setViewVisibility(R.id.statusStrip, View.VISIBLE);
            applyOrderTimeline(views, status, accentColor);
            // Each row shows Label • value when the body has that label, otherwise only the
            // fallback text.
            views.setTextViewText(R.id.tvDetail1, orderDetailLine(lines, "Restaurant", "Restaurant"));
            views.setTextViewText(R.id.tvDetail2, orderDetailLine(lines, "Payment", "Payment"));
            views.setTextViewText(R.id.tvDetail3, orderDetailLine(lines, "Items", "Items"));
            views.setTextViewText(R.id.tvDetail4, orderDetailLine(lines, "Total Amount", "Total"));
            views.setTextViewText(R.id.tvDetail5, orderDetailLine(lines, "Delivery To", "Delivery To"));
            views.setTextViewText(R.id.tvBottomMessage, statusBottomMessage(status));
        } else {
            views.setViewVisibility(R.id.statusStrip, View.GONE);
            views.setTextViewText(R.id.tvBigMessage, firstUsefulLine(body, "Latest update from SPICE ROUTE KITCHEN."));
            // Positional rows: with three useful lines, rows four and five show Current and the
            // brand fallback.
            views.setTextViewText(R.id.tvDetail1, detailLine(lines, 0, "Update"));
            views.setTextViewText(R.id.tvDetail2, detailLine(lines, 1, "Details"));
            views.setTextViewText(R.id.tvDetail3, detailLine(lines, 2, "More Information"));
            views.setTextViewText(R.id.tvDetail4, detailLine(lines, 3, "Current"));
            views.setTextViewText(R.id.tvDetail5, detailLine(lines, 4, "SPICE ROUTE KITCHEN"));
            views.setTextViewText(R.id.tvBottomMessage, "Stay tuned for more updates from SPICE ROUTE KITCHEN. ♥");
        }
    }

    private static void applyOrderTimeline(RemoteViews views, String status, int accentColor) {
        int step = orderStep(status);
        int green = Color.rgb(22, 138, 68);
        int gray = Color.rgb(228, 221, 214);
        if (step <= 0) step = 1;

        int[] nodes = {R.id.node1, R.id.node2, R.id.node3, R.id.node4, R.id.node5};
        int[] labels = {R.id.timeline1, R.id.timeline2, R.id.timeline3, R.id.timeline4, R.id.timeline5};
        int[] lines = {R.id.line1, R.id.line2, R.id.line3, R.id.line4};
        for (int i = 0; i < nodes.length; i++) {
            boolean done = i + 1 <= step;
            boolean current = i + 1 == step;
            views.setTextViewText(nodes[i], done ? "✓" : "•");
            views.setTextColor(nodes[i], Color.WHITE);
            if (current) {
                views.setInt(nodes[i], "setBackgroundResource", iconCircleForAccent(accentColor));
                views.setTextColor(labels[i], accentColor);
            } else if (done) {
                views.setInt(nodes[i], "setBackgroundResource", R.drawable.notification_icon_green_circle);
                views.setTextColor(labels[i], green);
            } else {
                views.setInt(nodes[i], "setBackgroundResource", R.drawable.notification_icon_orange_circle);
                views.setTextColor(labels[i], Color.rgb(120, 113, 108));
            }
        }
        for (int i = 0; i < lines.length; i++) {
            // Line i joins node i+1 and node i+2, so it is green only when both ends are done,
            // that is i + 1 < step.
            views.setInt(lines[i], "setBackgroundColor", i + 1 < step ? green : gray);
        }
        // A cancelled order has no place on the timeline, so the whole strip is hidden.
        if ("cancelled".equalsIgnoreCase(normalizeStatus(status))) {
            views.setViewVisibility(R.id.statusStrip, View.GONE);
        }
    }

    /**
     * Maps a status to its timeline position; picked up and out for delivery share step 4, and
     * unknown or cancelled statuses sit at step 1.
     */
    private static int orderStep(String status) {
        String s = normalizeStatus(status);
        if ("confirmed".equals(s)) return 1;
        if ("preparing".equals(s)) return 2;
        if ("ready".equals(s)) return 3;
        if ("picked up".equals(s) || "out for delivery".equals(s)) return 4;
        if ("delivered".equals(s)) return 5;
        return 1;
    }

    /**
     * Footer line per normalized status, with a generic line for anything else, including Order
     * Update.
     */
    private static String statusBottomMessage(String status) {
        String s = normalizeStatus(status);
        if ("confirmed".equals(s)) return "Great! Your order has been confirmed. ♥";
        if ("preparing".equals(s)) return "Your delicious food is being prepared with love!";
        if ("ready".equals(s)) return "Your order is ready for pickup.";
        if ("picked up".equals(s)) return "Your order has been picked up and is on the way!";
        if ("out for delivery".equals(s)) return "Your delicious food is on the way! 🛵";
        if ("delivered".equals(s)) return "Enjoy your meal! Thank you for choosing SPICE ROUTE KITCHEN. ♥";
        if ("cancelled".equals(s)) return "Your order has been cancelled.";
        return "Your order has been updated.";
    }

    /**
     * Headline per normalized status; it differs in wording from the footer so the two lines don't
     * repeat.
     */
    private static String statusMessage(String status) {
        String s = normalizeStatus(status);
        if ("confirmed".equals(s)) return "Great news! Your order has been confirmed.";
        if ("preparing".equals(s)) return "Your food is being prepared with love.";
        if ("ready".equals(s)) return "Your order is ready for pickup.";
        if ("picked up".equals(s)) return "Your order has been picked up.";
        if ("out for delivery".equals(s)) return "Your order is on the way!";
        if ("delivered".equals(s)) return "Your delicious food has been delivered successfully!";
        if ("cancelled".equals(s)) return "Your order has been cancelled.";
        return "Your order status has been updated.";
    }

    /**
     * Trims, turns underscores into spaces, collapses whitespace and lowercases with a fixed
     * locale, so Out_For  Delivery becomes out for delivery; null becomes empty.
     */
    private static String normalizeStatus(String status) {
        return status == null ? "" : status.trim().replace('_', ' ').replaceAll("\\s+", " ").toLowerCase(Locale.US);
    }

    /**
     * Returns the trimmed text after the first bullet, so the summary with Order #12 and Out for
     * Delivery yields Out for Delivery; without a bullet, or with nothing after it, it returns
     * updated.
     */
    private static String extractOrderStatus(String contentTitle) {
        if (contentTitle == null) return "updated";
        int bullet = contentTitle.indexOf("•");
        if (bullet >= 0 && bullet + 1 < contentTitle.length()) {
            return contentTitle.substring(bullet + 1).trim();
        }
        return "updated";
    }

    /**
     * For the summary Order #12 • Out for Delivery this gives Order #12 is Out for Delivery!; 7 is
     * the length of Order #, and without an id it gives Order Update • with the status.
     */
    private static String orderTitleFromContent(String contentTitle) {
        String status = prettyStatus(extractOrderStatus(contentTitle));
        if (contentTitle == null) return "Order Updated";
        int order = contentTitle.indexOf("Order #");
        if (order >= 0) {
            int end = contentTitle.indexOf('•', order);
            String id = end >= 0 ? contentTitle.substring(order + 7, end).trim() : contentTitle.substring(order + 7).trim();
            if (!id.isEmpty()) return "Order #" + id + " is " + status + "!";
        }
        return "Order Update • " + status;
    }

    /**
     * Chooses a circle drawable from the accent's channels in a fixed order. rgb(26,145,76) is
     * green; rgb(108,87,208) and rgb(24,119,242) are blue, since blue exceeds red by more than 20;
     * rgb(238,92,38) and rgb(211,79,58) are red, since red is above 150 and green below 110;
     * anything unmatched is orange.
     */
    private static int iconCircleForAccent(int accentColor) {
        int r = Color.red(accentColor);
        int g = Color.green(accentColor);
        int b = Color.blue(accentColor);
        if (g > r + 20 && g > b) return R.drawable.notification_icon_green_circle;
        if (b > r + 20 && b > g) return R.drawable.notification_icon_blue_circle;
        if (r > 150 && g < 110) return R.drawable.notification_icon_red_circle;
        if (r < 150 && b > 120) return R.drawable.notification_icon_purple_circle;
        return R.drawable.notification_icon_orange_circle;
    }

    /**
     * Trims each line and drops blank ones and tap hints starting with Tap, so the positional rows
     * hold only content.
     */
    private static String[] nonEmptyLines(String body) {
        if (body == null || body.trim().isEmpty()) return new String[0];
        ArrayList<String> out = new ArrayList<>();
        for (String line : body.split("\\n")) {
            String s = line == null ? "" : line.trim();
            if (!s.isEmpty() && !s.startsWith("Tap ")) out.add(s);
        }
        return out.toArray(new String[0]);
    }

    /**
     * Turns Total Amount: ₹250 into Total Amount • ₹250, or returns the fallback when no line
     * carries the label.
     */
    private static String orderDetailLine(String[] lines, String key, String fallback) {
        String value = findPrefixedValue(lines, key);
        if (!value.isEmpty()) return key + " • " + value;
        return fallback;
    }

    /**
     * Matches the label plus a colon case-insensitively at the line start and returns the rest
     * trimmed; key.length() + 1 skips the colon, so the first matching line wins.
     */
    private static String findPrefixedValue(String[] lines, String key) {
        String lowKey = key.toLowerCase(Locale.US) + ":";
        for (String line : lines) {
            String lower = line.toLowerCase(Locale.US);
            if (lower.startsWith(lowKey)) return line.substring(key.length() + 1).trim();
        }
        return "";
    }

    /**
     * Returns the line at the index, or the fallback when the index is out of range.
     */
    private static String detailLine(String[] lines, int index, String fallback) {
        if (index >= 0 && index < lines.length) return lines[index];
        return fallback;
    }

    /**
     * First non-blank line that is not a tap hint; for a body that begins Status: A → B it returns
     * that line, and null or all-blank text gives the fallback.
     */
    private static String firstUsefulLine(String text, String fallback) {
        if (text == null) return fallback;
        for (String line : text.split("\\n")) {
            String s = line == null ? "" : line.trim();
            if (!s.isEmpty() && !s.startsWith("Tap ")) return s;
        }
        return fallback;
    }

    /**
     * Strips one leading marker from the fixed list, so ✨ New Food Added becomes New Food Added;
     * order summaries start with other status emoji and are kept whole; null gives Update.
     */
    private static String cleanNotificationTitle(String subText, String contentTitle) {
        String t = contentTitle == null ? "Update" : contentTitle.trim();
        String[] prefixes = {"✨ ", "↑ ", "↓ ", "✏️ ", "⚠️ ", "🍽️ "};
        for (String p : prefixes) {
            if (t.startsWith(p)) return t.substring(p.length()).trim();
        }
        return t;
    }

    /**
     * From Android 13 posting needs the runtime POST_NOTIFICATIONS grant; earlier versions need
     * none, and a null context is never allowed.
     */
    private static boolean notificationsAllowed(Context ctx) {
        if (ctx == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same request code
     * and intent, so each notification id keeps its own latest data; an immutable flag is required
     * on Android 12 and later.
     */
    private static PendingIntent pendingIntent(Context ctx, int requestCode, Intent intent) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(ctx, requestCode, intent, flags);
    }

    /**
     * Blocking GET on the calling thread, so it must only run on the poll worker; it returns the
     * body text for 2xx replies and an empty string for any other code or exception, and always
     * disconnects.
     */
    private static String httpGet(String route) {
        HttpURLConnection http = null;
        try {
            // The route is URL-encoded, so orders/list travels as orders%2Flist, and the timestamp
            // makes each URL unique to defeat caches along the way.
            String url = API_BASE + "?route=" + URLEncoder.encode(route, "UTF-8") + "&_ts=" + System.currentTimeMillis();
            http = (HttpURLConnection) new URL(url).openConnection();
            http.setConnectTimeout(10000);
            http.setReadTimeout(12000);
            http.setUseCaches(false);
            http.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0");
            http.setRequestProperty("Pragma", "no-cache");
            http.setRequestProperty("Accept", "application/json");

            String token = SessionManager.get().token();
            // The bearer header is sent only when the session holds a token.
            if (!token.isEmpty()) http.setRequestProperty("Authorization", "Bearer " + token);

            int code = http.getResponseCode();
            // Codes 300 to 399 read the normal stream but are still discarded by the 2xx check
            // below.
            InputStream stream = code >= 200 && code < 400 ? http.getInputStream() : http.getErrorStream();
            String raw = read(stream);
            return code >= 200 && code < 300 ? raw : "";
        } catch (Exception e) {
            return "";
        } finally {
            if (http != null) http.disconnect();
        }
    }

    /**
     * Reads a flat JSON object of strings from preferences; a missing key reads as an empty
     * object, and unreadable JSON leaves whatever was parsed before the error, often nothing.
     */
    private static Map<String, String> loadStringMap(String key) {
        Map<String, String> out = new HashMap<>();
        if (appContext == null) return out;
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String json = prefs.getString(key, "{}");
        try {
            JSONObject root = new JSONObject(json);
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {
                String itemKey = keys.next();
                out.put(itemKey, root.optString(itemKey, ""));
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Writes the whole map as one JSON object; apply stores it asynchronously, so a read right
     * afterwards in this process still sees the new value.
     */
    private static void saveStringMap(String key, Map<String, String> map) {
        if (appContext == null) return;
        JSONObject root = new JSONObject();
        try {
            for (Map.Entry<String, String> e : map.entrySet()) root.put(e.getKey(), e.getValue());
            appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, root.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Reads the restaurant field under restaurant, matching saveProductMap rather than the API's
     * restaurant_name, and skips entries without a numeric price.
     */
    private static Map<String, ProductSnapshot> loadProductMap() {
        Map<String, ProductSnapshot> out = new HashMap<>();
        if (appContext == null) return out;
        String json = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PRODUCT_BASELINE, "{}");
        try {
            JSONObject root = new JSONObject(json);
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {
                String id = keys.next();
                JSONObject p = root.optJSONObject(id);
                if (p == null) continue;
                double price = p.optDouble("price", Double.NaN);
                if (Double.isNaN(price)) continue;
                out.put(id, new ProductSnapshot(
                        p.optString("name", "Food"),
                        p.optString("restaurant", "Restaurant"),
                        price
                ));
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Replaces the stored product baseline with the given map; an empty map still creates the key,
     * which hasBaseline then counts as recorded.
     */
    private static void saveProductMap(Map<String, ProductSnapshot> map) {
        if (appContext == null) return;
        JSONObject root = new JSONObject();
        try {
            for (Map.Entry<String, ProductSnapshot> e : map.entrySet()) {
                ProductSnapshot p = e.getValue();
                JSONObject item = new JSONObject();
                item.put("name", p.name);
                item.put("restaurant", p.restaurant);
                item.put("price", p.price);
                root.put(e.getKey(), item);
            }
            appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_PRODUCT_BASELINE, root.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * True when the key exists at all, even holding an empty object; false before start.
     */
    private static boolean hasBaseline(String key) {
        return appContext != null && appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains(key);
    }

    /**
     * Entries that are not JSON objects are skipped; a missing rating reads as 0.
     */
    private static Map<String, RestaurantSnapshot> loadRestaurantMap() {
        Map<String, RestaurantSnapshot> out = new HashMap<>();
        if (appContext == null) return out;
        String json = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_RESTAURANT_BASELINE, "{}");
        try {
            JSONObject root = new JSONObject(json);
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {
                String id = keys.next();
                JSONObject r = root.optJSONObject(id);
                if (r == null) continue;
                out.put(id, new RestaurantSnapshot(r.optString("name", "Restaurant"), r.optString("location", ""), r.optDouble("rating", 0)));
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Stores name, location and rating per id, replacing the previous restaurant baseline.
     */
    private static void saveRestaurantMap(Map<String, RestaurantSnapshot> map) {
        if (appContext == null) return;
        JSONObject root = new JSONObject();
        try {
            for (Map.Entry<String, RestaurantSnapshot> e : map.entrySet()) {
                JSONObject r = new JSONObject();
                r.put("name", e.getValue().name);
                r.put("location", e.getValue().location);
                r.put("rating", e.getValue().rating);
                root.put(e.getKey(), r);
            }
            appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_RESTAURANT_BASELINE, root.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Entries that are not JSON objects are skipped; a missing count reads as 0.
     */
    private static Map<String, CategorySnapshot> loadCategoryMap() {
        Map<String, CategorySnapshot> out = new HashMap<>();
        if (appContext == null) return out;
        String json = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CATEGORY_BASELINE, "{}");
        try {
            JSONObject root = new JSONObject(json);
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {
                String id = keys.next();
                JSONObject c = root.optJSONObject(id);
                if (c == null) continue;
                out.put(id, new CategorySnapshot(c.optString("name", "Category"), c.optInt("items_count", 0)));
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Stores name and item count per id, replacing the previous category baseline.
     */
    private static void saveCategoryMap(Map<String, CategorySnapshot> map) {
        if (appContext == null) return;
        JSONObject root = new JSONObject();
        try {
            for (Map.Entry<String, CategorySnapshot> e : map.entrySet()) {
                JSONObject c = new JSONObject();
                c.put("name", e.getValue().name);
                c.put("items_count", e.getValue().itemsCount);
                root.put(e.getKey(), c);
            }
            appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_CATEGORY_BASELINE, root.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Case-sensitive and null-tolerant, so a name that only changes letter case counts as a
     * rename.
     */
    private static boolean safeEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Returns the trimmed value, or the fallback when the value is null or blank.
     */
    private static String safeText(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    /**
     * Always two decimals with a dot, whatever the device locale: 12.5 becomes 12.50.
     */
    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Numeric ids keep their low 12 bits (5000 becomes 904); other ids use the hash code the same
     * way, so the result is always 0 to 4095 and different ids can share a value.
     */
    private static int safeId(String id) {
        try { return Integer.parseInt(id) & 0x0FFF; }
        catch (Exception ignored) { return Math.abs(id.hashCode()) & 0x0FFF; }
    }

    /**
     * Known statuses get fixed capitalisation; anything else is returned trimmed with underscores
     * as spaces, so on_hold becomes on hold.
     */
    private static String prettyStatus(String status) {
        if (status == null) return "Updated";
        String s = status.trim().replace('_', ' ');
        if (s.equalsIgnoreCase("out for delivery")) return "Out for Delivery";
        if (s.equalsIgnoreCase("picked up")) return "Picked Up";
        if (s.equalsIgnoreCase("ready")) return "Ready";
        if (s.equalsIgnoreCase("preparing")) return "Preparing";
        if (s.equalsIgnoreCase("confirmed")) return "Confirmed";
        if (s.equalsIgnoreCase("delivered")) return "Delivered";
        if (s.equalsIgnoreCase("cancelled")) return "Cancelled";
        if (s.equalsIgnoreCase("pending")) return "Pending";
        return s;
    }

    /**
     * Emoji that starts order summaries; unknown statuses and null get a bell.
     */
    private static String iconForStatus(String status) {
        if (status == null) return "🔔";
        String s = status.trim().replace('_', ' ');
        if (s.equalsIgnoreCase("confirmed")) return "✅";
        if (s.equalsIgnoreCase("preparing")) return "👨‍🍳";
        if (s.equalsIgnoreCase("ready")) return "🍱";
        if (s.equalsIgnoreCase("picked up")) return "📦";
        if (s.equalsIgnoreCase("out for delivery")) return "🛵";
        if (s.equalsIgnoreCase("delivered")) return "🎉";
        if (s.equalsIgnoreCase("cancelled")) return "❌";
        return "🔔";
    }

    /**
     * Small icon resource per status; picked up shares the ready icon, and cancelled, unknown and
     * null use the generic one.
     */
    private static int iconForStatusResource(String status) {
        if (status == null) return R.drawable.ic_notify_generic;
        String s = status.trim().replace('_', ' ');
        if (s.equalsIgnoreCase("confirmed")) return R.drawable.ic_notify_confirmed;
        if (s.equalsIgnoreCase("preparing")) return R.drawable.ic_notify_preparing;
        if (s.equalsIgnoreCase("ready")) return R.drawable.ic_notify_ready;
        if (s.equalsIgnoreCase("picked up")) return R.drawable.ic_notify_ready;
        if (s.equalsIgnoreCase("out for delivery")) return R.drawable.ic_notify_delivery;
        if (s.equalsIgnoreCase("delivered")) return R.drawable.ic_notify_delivered;
        if (s.equalsIgnoreCase("cancelled")) return R.drawable.ic_notify_generic;
        return R.drawable.ic_notify_generic;
    }

    /**
     * Accent colour per status; only delivered, cancelled and preparing differ from the default
     * orange.
     */
    private static int colorForStatus(String status) {
        if (status == null) return Color.rgb(238, 92, 38);
        String s = status.trim().replace('_', ' ');
        if (s.equalsIgnoreCase("delivered")) return Color.rgb(26, 145, 76);
        if (s.equalsIgnoreCase("out for delivery")) return Color.rgb(238, 92, 38);
        if (s.equalsIgnoreCase("cancelled")) return Color.rgb(210, 48, 40);
        if (s.equalsIgnoreCase("preparing")) return Color.rgb(108, 87, 208);
        return Color.rgb(238, 92, 38);
    }

    /**
     * Raw sound per normalized status, or 0 for none; it also accepts the spellings order placed,
     * order confirmed, accepted and pick up, so it must stay in step with channelIdForStatus.
     */
    private static int soundResourceForStatus(String status) {
        String s = normalizeStatus(status);
        if ("order placed".equals(s) || "order confirmed".equals(s)) return R.raw.order_placed;
        if ("accepted".equals(s) || "confirmed".equals(s)) return R.raw.accept;
        if ("preparing".equals(s)) return R.raw.preparing;
        if ("ready".equals(s)) return R.raw.ready;
        if ("picked up".equals(s) || "pick up".equals(s)) return R.raw.pick_up;
        if ("out for delivery".equals(s)) return R.raw.out_for_delivery;
        if ("delivered".equals(s)) return R.raw.delivered;
        return 0;
    }

    /**
     * Dedicated channel per sound-bearing status, the general channel otherwise; these ids must
     * match those created in createStatusSoundChannels.
     */
    private static String channelIdForStatus(String status) {
        String s = normalizeStatus(status);
        if ("order placed".equals(s) || "order confirmed".equals(s)) return "rm_order_placed_sound_v1";
        if ("accepted".equals(s) || "confirmed".equals(s)) return "rm_order_accepted_sound_v1";
        if ("preparing".equals(s)) return "rm_order_preparing_sound_v1";
        if ("ready".equals(s)) return "rm_order_ready_sound_v1";
        if ("picked up".equals(s) || "pick up".equals(s)) return "rm_order_pickup_sound_v1";
        if ("out for delivery".equals(s)) return "rm_order_out_for_delivery_sound_v1";
        if ("delivered".equals(s)) return "rm_order_delivered_sound_v1";
        return CHANNEL_ID;
    }

    /**
     * Builds an android.resource URI from the resource entry name, for use as a channel or
     * notification sound; it returns null for a zero id or an unknown resource.
     */
    private static Uri rawSoundUri(Context ctx, int resId) {
        if (ctx == null || resId == 0) return null;
        try {
            String name = ctx.getResources().getResourceEntryName(resId);
            return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + ctx.getPackageName() + "/raw/" + name);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Plays a status sound only while App.isAppVisible() reports true and the status has a sound.
     * The work is posted to the main thread, which first stops and releases any sound still
     * playing, so only one plays at a time.
     */
    private static void playStatusSound(Context ctx, String status) {
        int resId = soundResourceForStatus(status);
        if (ctx == null || resId == 0) return;
        if (!App.isAppVisible()) return;

        HANDLER.post(() -> {
            try {
                if (statusSoundPlayer != null) {
                    try { statusSoundPlayer.stop(); } catch (Exception ignored) {}
                    try { statusSoundPlayer.release(); } catch (Exception ignored) {}
                    statusSoundPlayer = null;
                }

                statusSoundPlayer = MediaPlayer.create(ctx.getApplicationContext(), resId);
                if (statusSoundPlayer == null) return;
                // Both listeners release their own player and clear the field only if it still
                // points to that player, so a newer sound is not cut off.
                statusSoundPlayer.setOnCompletionListener(mp -> {
                    try { mp.release(); } catch (Exception ignored) {}
                    if (statusSoundPlayer == mp) statusSoundPlayer = null;
                });
                statusSoundPlayer.setOnErrorListener((mp, what, extra) -> {
                    try { mp.release(); } catch (Exception ignored) {}
                    if (statusSoundPlayer == mp) statusSoundPlayer = null;
                    // Returning true marks the error as handled, so the completion listener is not
                    // called as well.
                    return true;
                });
                statusSoundPlayer.start();
            } catch (Exception ignored) {}
        });
    }

    /**
     * Public entry for the order placed sound, under the same foreground rule as the status
     * sounds.
     */
    public static void playOrderPlacedSound(Context context) {
        playStatusSound(context, "order placed");
    }

    /**
     * Creates one high-importance channel per status sound; Android keeps a channel's sound once
     * the channel exists, so changing a sound needs a new channel id.
     */
    private static void createStatusSoundChannels(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        createStatusSoundChannel(ctx, nm, "rm_order_placed_sound_v1", "Order Placed", R.raw.order_placed);
        createStatusSoundChannel(ctx, nm, "rm_order_accepted_sound_v1", "Order Accepted", R.raw.accept);
        createStatusSoundChannel(ctx, nm, "rm_order_preparing_sound_v1", "Order Preparing", R.raw.preparing);
        createStatusSoundChannel(ctx, nm, "rm_order_ready_sound_v1", "Order Ready", R.raw.ready);
        createStatusSoundChannel(ctx, nm, "rm_order_pickup_sound_v1", "Order Picked Up", R.raw.pick_up);
        createStatusSoundChannel(ctx, nm, "rm_order_out_for_delivery_sound_v1", "Out for Delivery", R.raw.out_for_delivery);
        createStatusSoundChannel(ctx, nm, "rm_order_delivered_sound_v1", "Order Delivered", R.raw.delivered);
    }

    /**
     * If the sound URI can't be built the channel is still created, without a custom sound; any
     * failure skips only this channel.
     */
    private static void createStatusSoundChannel(Context ctx, NotificationManager nm, String channelId, String name, int soundRes) {
        try {
            NotificationChannel ch = new NotificationChannel(channelId, "SPICE ROUTE KITCHEN • " + name, NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Status notification sound for " + name + ".");
            ch.enableVibration(true);
            ch.enableLights(true);
            ch.setShowBadge(true);
            Uri soundUri = rawSoundUri(ctx, soundRes);
            if (soundUri != null) {
                AudioAttributes attrs = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                ch.setSound(soundUri, attrs);
            }
            nm.createNotificationChannel(ch);
        } catch (Exception ignored) {}
    }

    /**
     * The general high-importance channel, using the system default notification sound.
     */
    private static void createChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                "SPICE ROUTE KITCHEN • Live Updates",
                NotificationManager.IMPORTANCE_HIGH
        );
        ch.setDescription("Order status, menu price changes and new food updates.");
        ch.enableVibration(true);
        ch.enableLights(true);
        ch.setShowBadge(true);
        try {
            Uri soundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            ch.setSound(soundUri, attrs);
        } catch (Exception ignored) {}
        nm.createNotificationChannel(ch);
    }

    /**
     * Joins lines without separators, which is enough for JSON bodies; null gives an empty string,
     * and the reader is closed on every path.
     */
    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        StringBuilder out = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) out.append(line);
        }
        return out.toString();
    }

    /**
     * Saved product fields; null name or restaurant is replaced with a default, but values are not
     * trimmed here.
     */
    private static final class ProductSnapshot {
        final String name;
        final String restaurant;
        final double price;

        ProductSnapshot(String name, String restaurant, double price) {
            this.name = name == null ? "Food" : name;
            this.restaurant = restaurant == null ? "Restaurant" : restaurant;
            this.price = price;
        }
    }

    /**
     * Saved restaurant fields; the name is trimmed with a fallback, so whitespace-only changes
     * don't count as renames.
     */
    private static final class RestaurantSnapshot {
        final String name;
        final String location;
        final double rating;

        RestaurantSnapshot(String name, String location, double rating) {
            this.name = safeText(name, "Restaurant");
            this.location = location == null ? "" : location.trim();
            this.rating = rating;
        }
    }

    /**
     * Saved category fields; the name is trimmed with a fallback, and the item count is kept for
     * display only.
     */
    private static final class CategorySnapshot {
        final String name;
        final int itemsCount;

        CategorySnapshot(String name, int itemsCount) {
            this.name = safeText(name, "Category");
            this.itemsCount = itemsCount;
        }
    }
}
