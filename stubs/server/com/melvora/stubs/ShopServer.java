// Stand-in: a small working replacement of the shop's HTTP API server for runs and tests, not the
// real server. All state lives in memory; prices, distances and totals are computed per request.
package com.melvora.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShopServer {
    static final String KEY_ID = "rzp_test_stub";
    /**
     * Every payment signature here is made with this one fixed key, whereas Razorpay signs with
     * the secret of the merchant's own key pair; so only signatures produced by sign() pass
     * verify-payment on this server.
     */
    private static final byte[] KEY_SECRET = "stub-secret-for-tests-only".getBytes(UTF_8);
    private static final List<String> STEPS = List.of("Pending", "Confirmed", "Preparing", "Ready", "Picked Up", "Out for Delivery", "Delivered");
    private static final Set<String> POST_ONLY = Set.of("auth/register", "auth/verify-register-otp", "auth/login", "user/profile/update",
            "user/profile/photo", "cart/validate", "razorpay/create-order", "razorpay/verify-payment", "orders/create");
    private static final String OUTSIDE_RADIUS = "Your location is outside the restaurant delivery radius";
    private static ShopServer shared;

    /** An error reply: status, message and optional data. Thrown by route code, caught in api(). */
    static final class Fail extends RuntimeException {
        final int status; final JSONObject data;
        Fail(int status, String message) { this(status, message, null); }
        Fail(int status, String message, JSONObject data) { super(message); this.status = status; this.data = data; }
    }
    private interface Route { JSONObject run(Request q, User u) throws Exception; }
    private record Reply(int status, String type, byte[] body) {}
    private record Pending(String name, String email, String phone, String password) {}
    private record Upload(byte[] bytes, String type) {}
    private record PayOrder(String id, int userId, long paise, JSONObject priced, JSONObject address) {}
    private record Verification(String orderId, String paymentId, int userId) {}
    private static final class User { int id; String name, email, phone, password, photo = ""; }
    private static final class Order {
        final int userId; final JSONObject json; final double lat, lon; String rider; double[] riderAt;
        Order(int userId, JSONObject json, double lat, double lon) { this.userId = userId; this.json = json; this.lat = lat; this.lon = lon; }
    }

    private final HttpServer http;
    private final String origin;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<Integer, JSONObject> categories = new LinkedHashMap<>(), restaurants = new LinkedHashMap<>(), foods = new LinkedHashMap<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, Pending> challenges = new HashMap<>();
    private final Map<String, String> otps = new HashMap<>();
    private final List<String[]> outbox = new ArrayList<>();
    private final Map<Integer, JSONObject> addresses = new LinkedHashMap<>();
    private final Map<Integer, Integer> addressOwner = new HashMap<>();
    private final Map<Integer, Order> orders = new LinkedHashMap<>();
    private final Map<String, PayOrder> payOrders = new LinkedHashMap<>();
    private final Map<String, Integer> placed = new HashMap<>();
    private final Map<String, Verification> verifications = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private int nextUser, nextAddress, nextOrder, nextUpload;

    /** Starts the server once per JVM and points the app at it via the melvora.api.base property. */
    public static synchronized ShopServer shared() {
        if (shared == null) {
            try { shared = new ShopServer(); } catch (IOException | InterruptedException e) { throw new IllegalStateException("Could not start the stand-in shop server", e); }
            System.setProperty("melvora.api.base", shared.base());
        }
        return shared;
    }

    private ShopServer() throws IOException, InterruptedException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "shop-stub"); t.setDaemon(true); return t; }));
        route("auth/register", this::register); route("auth/verify-register-otp", this::verifyRegistration); route("auth/login", this::login);
        route("user/profile/update", this::updateProfile); route("user/profile/photo", this::uploadPhoto); route("user/addresses", this::addresses);
        route("foods/categories", this::categories); route("foods/restaurants", this::restaurants); route("foods/products", this::products);
        route("cart/validate", (q, u) -> ok("Cart validated", price(q, "DELIVERY NOT POSSIBLE")));
        route("razorpay/create-order", this::createPayment); route("razorpay/verify-payment", this::verifyPayment);
        route("orders/create", this::createOrder); route("orders/list", this::listOrders); route("orders/tracking", this::tracking);
        route("orders/details", (q, u) -> ok("Order details", ownOrder(u, q.id("id")).json));
        reset();
        // The server's dispatcher thread inherits daemon status from the thread that starts it, so
        // starting it from a daemon thread lets the JVM exit without stopping the server.
        Thread starter = new Thread(http::start, "shop-stub-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    private void route(String name, Route r) { routes.put(name, r); }

    /** The app's API base address, http://127.0.0.1:PORT/api/index.php. */
    public String base() { return origin + "/api/index.php"; }

    /** Forgets every account, session, address, order and payment, and reloads catalogue.json. */
    public synchronized void reset() {
        users.clear(); tokens.clear(); challenges.clear(); otps.clear(); outbox.clear(); addresses.clear(); addressOwner.clear();
        orders.clear(); payOrders.clear(); placed.clear(); verifications.clear(); uploads.clear();
        nextUser = 0; nextAddress = 0; nextOrder = 1000; nextUpload = 0;
        categories.clear(); restaurants.clear(); foods.clear();
        JSONObject c = parse(readCatalogue());
        load(c.optJSONArray("categories"), categories);
        load(c.optJSONArray("restaurants"), restaurants);
        load(c.optJSONArray("foods"), foods);
    }

    private static String readCatalogue() {
        try (InputStream in = ShopServer.class.getClassLoader().getResourceAsStream("catalogue.json")) {
            if (in != null) return new String(in.readAllBytes(), UTF_8);
            return Files.readString(Path.of("stubs/data/catalogue.json"));
        } catch (IOException e) { throw new UncheckedIOException("catalogue.json not found", e); }
    }

    private static void load(JSONArray rows, Map<Integer, JSONObject> into) {
        for (int i = 0; rows != null && i < rows.length(); i++) into.put(rows.optJSONObject(i).optInt("id"), rows.optJSONObject(i));
    }

    // ---- what the shop's other apps (mail, payment service, restaurant and rider apps) would do ----

    /** Mails sent so far, each {to, subject, body}. */
    public synchronized List<String[]> outbox() {
        List<String[]> copy = new ArrayList<>();
        for (String[] m : outbox) copy.add(m.clone());
        return copy;
    }

    /** The newest OTP mailed to this address, or null. */
    public synchronized String lastOtp(String email) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            Matcher m = Pattern.compile("\\b(\\d{6})\\b").matcher(outbox.get(i)[2]);
            if (outbox.get(i)[0].equalsIgnoreCase(email.trim()) && m.find()) return m.group(1);
        }
        return null;
    }

    /** The id of the newest payment order, or null. */
    public synchronized String lastPaymentOrderId() {
        String last = null;
        for (String id : payOrders.keySet()) last = id;
        return last;
    }

    /** What the payment service hands the app after a successful payment: hex HMAC-SHA256 of "order|payment". */
    public String sign(String orderId, String paymentId) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY_SECRET, "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal((orderId + "|" + paymentId).getBytes(UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Sets the order and all of its restaurant groups to this status. */
    public synchronized void setOrderStatus(int orderId, String status) {
        Order o = order(orderId);
        set(o.json, "status", step(status));
        for (JSONObject g : groups(o)) set(g, "status", status);
    }

    /** Sets one restaurant's part; the order shows the least advanced part (Cancelled only when all are). */
    public synchronized void setRestaurantOrderStatus(int orderId, int restaurantId, String status) {
        Order o = order(orderId);
        JSONObject group = groups(o).stream().filter(g -> g.optInt("restaurant_id") == restaurantId).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Order " + orderId + " has nothing from restaurant " + restaurantId));
        set(group, "status", step(status));
        String overall = groups(o).stream().map(g -> g.optString("status")).filter(s -> !s.equals("Cancelled"))
                .min(Comparator.comparingInt(STEPS::indexOf)).orElse("Cancelled");
        set(o.json, "status", overall);
    }

    public synchronized void setRider(int orderId, String partnerName, double lat, double lon) {
        Order o = order(orderId);
        o.rider = partnerName;
        o.riderAt = new double[] {lat, lon};
    }

    public synchronized void setFoodPrice(int foodId, double price) { set(catalogued(foods, foodId), "price", round2(price)); }

    public synchronized void renameFood(int foodId, String name) { set(catalogued(foods, foodId), "name", name); }

    public synchronized void setRestaurantOpen(int restaurantId, boolean open) { set(catalogued(restaurants, restaurantId), "status", open ? "1" : "0"); }

    private static JSONObject catalogued(Map<Integer, JSONObject> table, int id) {
        JSONObject row = table.get(id);
        if (row == null) throw new IllegalArgumentException("No catalogue entry " + id);
        return row;
    }

    private Order order(int id) {
        Order o = orders.get(id);
        if (o == null) throw new IllegalArgumentException("No order " + id);
        return o;
    }

    private static String step(String status) {
        if (!STEPS.contains(status) && !status.equals("Cancelled")) throw new IllegalArgumentException("Unknown status " + status);
        return status;
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Reply r;
            if (path.equals("/api/index.php")) r = api(ex);
            else if (path.matches("/img/[A-Za-z0-9_-]{1,64}\\.png")) r = new Reply(200, "image/png", Placeholder.png(path.substring(5), 64));
            else r = upload(path.startsWith("/uploads/") ? path.substring(9) : null);
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            ex.sendResponseHeaders(r.status(), r.body().length);
            try (OutputStream out = ex.getResponseBody()) { out.write(r.body()); }
        } catch (Exception e) {
            e.printStackTrace();
        } finally { ex.close(); }
    }

    private synchronized Reply upload(String name) {
        Upload u = name == null ? null : uploads.get(name);
        if (u == null) return json(404, obj("success", false, "message", "Not found"));
        return new Reply(200, u.type(), u.bytes());
    }

    private Reply api(HttpExchange ex) throws IOException {
        try {
            return answer(new Request(ex));
        } catch (Fail f) {
            return json(f.status, obj("success", false, "message", f.getMessage(), "data", f.data));
        }
    }

    /** Runs one route under the server lock and serialises the reply while still holding it. */
    private synchronized Reply answer(Request q) {
        try {
            Route r = routes.get(q.route);
            if (r == null) throw new Fail(404, "Unknown route");
            if (POST_ONLY.contains(q.route) && !q.method.equals("POST")) throw new Fail(405, "Use POST for " + q.route);
            User u = null;
            if (!q.route.startsWith("auth/") && !q.route.startsWith("foods/")) {
                Integer id = tokens.get(q.token);
                u = id == null ? null : users.get(id);
                if (u == null) throw new Fail(401, "Please log in again.");
            }
            return json(200, r.run(q, u));
        } catch (Fail f) {
            return json(f.status, obj("success", false, "message", f.getMessage(), "data", f.data));
        } catch (Exception e) {
            e.printStackTrace();
            return json(500, obj("success", false, "message", "Server error: " + e));
        }
    }

    private static Reply json(int status, JSONObject body) { return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(UTF_8)); }

    private static JSONObject ok(String message, Object data) { return obj("success", true, "message", message, "data", data); }

    // ---- auth and profile ----

    private JSONObject register(Request q, User none) {
        String name = q.need("name"), email = q.need("email"), phone = q.need("phone"), password = q.params.getOrDefault("password", "");
        if (!email.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")) throw new Fail(400, "Enter a valid email address");
        if (password.length() < 6) throw new Fail(400, "Password must be at least 6 characters");
        unique(email, phone, 0);
        String otp = String.format("%06d", random.nextInt(1_000_000)), challenge = randomHex(16);
        challenges.put(challenge, new Pending(name, email, phone, password));
        otps.put(challenge, otp);
        outbox.add(new String[] {email, "Your verification code", "Hello " + name + ",\nyour one-time code is " + otp + ". Enter it in the app to create your account."});
        return ok("OTP sent to " + email, obj("challenge", challenge));
    }

    private JSONObject verifyRegistration(Request q, User none) {
        String challenge = q.need("challenge");
        Pending p = challenges.get(challenge);
        if (p == null) throw new Fail(422, "Registration expired. Please register again.");
        if (!otps.get(challenge).equals(q.p("otp"))) throw new Fail(422, "Wrong OTP. Please check the code and try again.");
        unique(p.email(), p.phone(), 0);
        challenges.remove(challenge);
        otps.remove(challenge);
        User u = new User();
        u.id = ++nextUser; u.name = p.name(); u.email = p.email(); u.phone = p.phone(); u.password = p.password();
        users.put(u.id, u);
        return ok("Account created", signIn(u));
    }

    private JSONObject login(Request q, User none) {
        String id = q.need("user_id"), password = q.params.getOrDefault("password", "");
        for (User u : users.values()) {
            boolean match = id.contains("@") ? u.email.equalsIgnoreCase(id) : digits(u.phone).equals(digits(id));
            if (match && u.password.equals(password)) return ok("Logged in", signIn(u));
        }
        throw new Fail(422, "Invalid user ID or password");
    }

    private JSONObject signIn(User u) {
        String token = randomHex(24);
        tokens.put(token, u.id);
        return set(user(u), "token", token);
    }

    private void unique(String email, String phone, int self) {
        for (User o : users.values()) {
            if (o.id == self) continue;
            if (o.email.equalsIgnoreCase(email)) throw new Fail(422, "Email already registered");
            if (digits(o.phone).equals(digits(phone))) throw new Fail(422, "Mobile number already registered");
        }
    }

    private JSONObject user(User u) {
        JSONObject j = obj("id", u.id, "name", u.name, "email", u.email, "phone", u.phone, "profile_image", u.photo);
        for (JSONObject a : addressesOf(u.id)) {
            if (a.optInt("is_default") == 1) { set(j, "latitude", a.optDouble("latitude")); set(j, "longitude", a.optDouble("longitude")); }
        }
        return j;
    }

    private JSONObject updateProfile(Request q, User u) {
        String name = q.need("name"), email = q.need("email"), phone = q.need("phone");
        if (!email.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")) throw new Fail(400, "Enter a valid email address");
        unique(email, phone, u.id);
        u.name = name; u.email = email; u.phone = phone;
        return ok("Profile updated", user(u));
    }

    private JSONObject uploadPhoto(Request q, User u) {
        Request.Part f = q.files.get("profile_picture");
        if (f == null || f.data().length == 0) throw new Fail(400, "Choose a photo to upload");
        if (f.data().length > 2 * 1024 * 1024) throw new Fail(422, "Profile picture must be 2 MB or smaller.");
        String ext = f.filename().replaceAll(".*\\.", "").toLowerCase(Locale.ROOT);
        if (!ext.matches("[a-z0-9]{1,5}") || ext.equals(f.filename().toLowerCase(Locale.ROOT))) ext = "img";
        String type = !f.type().isEmpty() ? f.type() : ext.equals("png") ? "image/png" : ext.equals("webp") ? "image/webp" : "image/jpeg";
        String name = "profile-" + u.id + "-" + (++nextUpload) + "." + ext;
        uploads.put(name, new Upload(f.data(), type));
        u.photo = origin + "/uploads/" + name;
        return ok("Profile photo updated", user(u));
    }

    // ---- addresses ----

    private JSONObject addresses(Request q, User u) {
        String action = q.p("action").isEmpty() ? "list" : q.p("action");
        if (!action.equals("list") && !q.method.equals("POST")) throw new Fail(405, "Use POST to change addresses");
        switch (action) {
            case "list": return ok("Addresses", new JSONArray(addressesOf(u.id)));
            case "save": return ok("Address saved", saveAddress(q, u));
            case "default": {
                JSONObject a = ownAddress(u, q.id("id"));
                makeDefault(u.id, a.optInt("id"));
                return ok("Default address updated", a);
            }
            case "delete": {
                JSONObject a = ownAddress(u, q.id("id"));
                addresses.remove(a.optInt("id"));
                addressOwner.remove(a.optInt("id"));
                List<JSONObject> left = addressesOf(u.id);
                if (a.optInt("is_default") == 1 && !left.isEmpty()) makeDefault(u.id, left.get(0).optInt("id"));
                return ok("Address deleted", null);
            }
            default: throw new Fail(400, "Unknown action");
        }
    }

    private JSONObject saveAddress(Request q, User u) {
        JSONObject old = q.p("id").isEmpty() ? null : ownAddress(u, q.id("id"));
        int id = old == null ? ++nextAddress : old.optInt("id");
        double[] at = point(q);
        JSONObject a = obj("id", id, "address_title", q.need("address_title"), "mobile", q.need("mobile"), "village", q.need("village"),
                "post_office", q.p("post_office"), "police_station", q.p("police_station"), "landmark", q.p("landmark"), "state", q.p("state"),
                "district", q.p("district"), "pin", q.need("pin"), "latitude", at[0], "longitude", at[1], "is_default", old == null ? 0 : old.optInt("is_default"));
        addresses.put(id, a);
        addressOwner.put(id, u.id);
        boolean hasDefault = addressesOf(u.id).stream().anyMatch(x -> x.optInt("is_default") == 1);
        if (q.p("is_default").equals("1") || !hasDefault) makeDefault(u.id, id);
        return a;
    }

    private List<JSONObject> addressesOf(int userId) {
        List<JSONObject> out = new ArrayList<>();
        addresses.forEach((id, a) -> { if (addressOwner.get(id) == userId) out.add(a); });
        return out;
    }

    private JSONObject ownAddress(User u, int id) {
        if (!addresses.containsKey(id) || addressOwner.get(id) != u.id) throw new Fail(404, "Address not found");
        return addresses.get(id);
    }

    private void makeDefault(int userId, int id) {
        for (JSONObject a : addressesOf(userId)) set(a, "is_default", a.optInt("id") == id ? 1 : 0);
    }

    // ---- catalogue ----

    private JSONObject categories(Request q, User none) {
        JSONArray out = new JSONArray();
        for (JSONObject c : categories.values()) {
            long count = foods.values().stream().filter(f -> f.optInt("category_id") == c.optInt("id")).count();
            out.put(obj("id", c.optInt("id"), "name", c.optString("name"), "image", image("category", c.optInt("id")), "items_count", count));
        }
        return ok("Categories", out);
    }

    private JSONObject restaurants(Request q, User none) {
        JSONArray out = new JSONArray();
        for (JSONObject r : restaurants.values()) out.put(set(parse(r.toString()), "image", image("restaurant", r.optInt("id"))));
        return ok("Restaurants", out);
    }

    private JSONObject products(Request q, User none) {
        Integer restaurant = q.p("restaurant_id").isEmpty() ? null : q.id("restaurant_id");
        Integer category = q.p("category_id").isEmpty() ? null : q.id("category_id");
        String search = q.p("search").toLowerCase(Locale.ROOT);
        JSONArray out = new JSONArray();
        for (int id : foods.keySet()) {
            JSONObject f = product(id);
            String text = (f.optString("name") + "\n" + f.optString("description") + "\n" + f.optString("restaurant_name")).toLowerCase(Locale.ROOT);
            if ((restaurant == null || f.optInt("restaurant_id") == restaurant) && (category == null || f.optInt("category_id") == category) && text.contains(search)) out.put(f);
        }
        return ok("Products", out);
    }

    private JSONObject product(int id) {
        JSONObject f = foods.get(id), r = restaurants.get(f.optInt("restaurant_id"));
        return obj("id", id, "restaurant_id", f.optInt("restaurant_id"), "category_id", f.optInt("category_id"), "name", f.optString("name"),
                "description", f.optString("description"), "price", f.optDouble("price"), "image", image("food", id),
                "restaurant_name", r == null ? "" : r.optString("name"));
    }

    private String image(String kind, int id) { return origin + "/img/" + kind + "-" + id + ".png"; }

    // ---- pricing and payment ----

    /** Prices the posted cart for the posted location with the current catalogue (cart/validate's data). */
    private JSONObject price(Request q, String outsideMessage) {
        JSONArray in;
        try { in = new JSONArray(q.p("items")); } catch (JSONException e) { throw new Fail(400, "Invalid cart items"); }
        Map<Integer, Integer> qty = new LinkedHashMap<>();
        for (int i = 0; i < in.length(); i++) {
            JSONObject it = in.optJSONObject(i);
            int id = it == null ? 0 : it.optInt("food_id", it.optInt("id"));
            if (foods.containsKey(id)) qty.merge(id, Math.max(1, it.optInt("qty", 1)), Integer::sum);
        }
        JSONArray items = new JSONArray();
        Map<Integer, Double> subtotals = new LinkedHashMap<>();
        for (Map.Entry<Integer, Integer> e : qty.entrySet()) {
            JSONObject f = product(e.getKey()), r = restaurants.get(f.optInt("restaurant_id"));
            if (r.optString("status", "1").equals("0")) throw new Fail(422, r.optString("name") + " is closed right now");
            int n = Math.min(99, e.getValue());
            items.put(set(f, "qty", n));
            subtotals.merge(r.optInt("id"), f.optDouble("price") * n, Double::sum);
        }
        if (items.length() == 0) throw new Fail(422, "Your cart is empty");
        double[] at = point(q);
        JSONArray groups = new JSONArray();
        double subtotal = 0, delivery = 0, farthest = 0;
        for (Map.Entry<Integer, Double> e : subtotals.entrySet()) {
            JSONObject r = restaurants.get(e.getKey());
            double km = haversineKm(at[0], at[1], r.optDouble("latitude"), r.optDouble("longitude")), radius = r.optDouble("delivery_radius_km");
            if (km > radius) throw new Fail(422, outsideMessage, obj("delivery_distance_km", round2(km), "delivery_radius_km", radius));
            double sub = round2(e.getValue()), fee = round2(15 + 8 * Math.ceil(km)); // 15 plus 8 per started km
            groups.put(obj("restaurant_id", e.getKey(), "restaurant_name", r.optString("name"), "subtotal", sub, "delivery", fee,
                    "total", round2(sub + fee), "distance_km", round2(km)));
            subtotal += sub; delivery += fee; farthest = Math.max(farthest, km);
        }
        return obj("items", items, "subtotal", round2(subtotal), "delivery", round2(delivery), "total", round2(subtotal + delivery),
                "restaurants", groups, "delivery_distance_km", round2(farthest));
    }

    private static double[] point(Request q) {
        double lat = q.num("latitude"), lon = q.num("longitude");
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new Fail(400, "Invalid location");
        return new double[] {lat, lon};
    }

    static double haversineKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private JSONObject createPayment(Request q, User u) {
        JSONObject address = ownAddress(u, q.id("address_id"));
        String currency = q.p("currency").isEmpty() ? "INR" : q.p("currency").toUpperCase(Locale.ROOT);
        if (!currency.equals("INR")) throw new Fail(400, "Only INR payments are supported");
        JSONObject priced = price(q, OUTSIDE_RADIUS);
        String id = "order_" + randomAlphanumeric(14);
        long paise = Math.round(priced.optDouble("total") * 100);
        payOrders.put(id, new PayOrder(id, u.id, paise, priced, parse(address.toString())));
        return ok("Payment order created", obj("order_id", id, "key_id", KEY_ID, "currency", currency, "amount", paise));
    }

    private JSONObject verifyPayment(Request q, User u) {
        String paymentId = q.need("razorpay_payment_id"), orderId = q.need("razorpay_order_id"), signature = q.need("razorpay_signature");
        PayOrder po = payOrders.get(orderId);
        if (po == null || po.userId() != u.id) throw new Fail(404, "Payment order not found");
        if (!MessageDigest.isEqual(sign(orderId, paymentId).getBytes(UTF_8), signature.toLowerCase(Locale.ROOT).getBytes(UTF_8))) {
            throw new Fail(422, "Payment verification failed");
        }
        String token = randomHex(24);
        verifications.put(token, new Verification(orderId, paymentId, u.id));
        return ok("Payment verified", obj("verification_token", token));
    }

    // ---- orders ----

    private JSONObject createOrder(Request q, User u) {
        String token = q.p("verification_token");
        Verification v = verifications.get(token);
        if (v == null || v.userId() != u.id || !v.orderId().equals(q.p("razorpay_order_id")) || !v.paymentId().equals(q.p("razorpay_payment_id"))) {
            throw new Fail(422, "Payment not verified");
        }
        verifications.remove(token);
        if (placed.containsKey(v.orderId())) throw new Fail(422, "An order was already placed for this payment");
        PayOrder po = payOrders.get(v.orderId());
        JSONObject priced = po.priced(), a = po.address();
        JSONArray flat = new JSONArray(), groups = new JSONArray(), items = priced.optJSONArray("items"), rs = priced.optJSONArray("restaurants");
        for (int g = 0; g < rs.length(); g++) {
            JSONObject r = rs.optJSONObject(g);
            JSONArray lines = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it.optInt("restaurant_id") != r.optInt("restaurant_id")) continue;
                JSONObject line = obj("name", it.optString("name"), "qty", it.optInt("qty"), "price", it.optDouble("price"), "image", it.optString("image"));
                lines.put(line);
                flat.put(set(parse(line.toString()), "restaurant_name", r.optString("restaurant_name")));
            }
            groups.put(obj("restaurant_id", r.optInt("restaurant_id"), "restaurant_name", r.optString("restaurant_name"), "status", "Pending",
                    "subtotal", r.optDouble("subtotal"), "delivery", r.optDouble("delivery"), "total", r.optDouble("total"), "items", lines));
        }
        String comment = q.p("comment");
        int id = ++nextOrder;
        JSONObject json = obj("id", id, "status", "Pending", "total", priced.optDouble("total"), "subtotal", priced.optDouble("subtotal"),
                "delivery", priced.optDouble("delivery"), "payment", "ONLINE",
                "created_at", LocalDateTime.now(ZoneId.of("Asia/Kolkata")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")),
                "address", a.optString("village") + ", P.S. " + a.optString("police_station") + ", " + a.optString("landmark"),
                "pin", a.optString("pin"), "customer_name", a.optString("address_title", u.name), "phone", a.optString("mobile", u.phone),
                "comment", comment.length() > 1000 ? comment.substring(0, 1000) : comment, "items", flat, "restaurants", groups);
        orders.put(id, new Order(u.id, json, a.optDouble("latitude"), a.optDouble("longitude")));
        placed.put(po.id(), id);
        return ok("Order placed", obj("order_id", id));
    }

    private JSONObject listOrders(Request q, User u) {
        List<Order> mine = new ArrayList<>();
        for (Order o : orders.values()) if (o.userId == u.id) mine.add(o);
        Collections.reverse(mine);
        JSONArray out = new JSONArray();
        for (Order o : mine) out.put(o.json);
        return ok("Orders", out);
    }

    private Order ownOrder(User u, int id) {
        Order o = orders.get(id);
        if (o == null || o.userId != u.id) throw new Fail(404, "Order not found");
        return o;
    }

    private JSONObject tracking(Request q, User u) {
        Order o = ownOrder(u, q.id("id"));
        String status = o.json.optString("status");
        boolean moving = status.equals("Picked Up") || status.equals("Out for Delivery");
        JSONObject d = obj("status", status, "delivery_partner_name", o.rider, "customer_latitude", o.lat, "customer_longitude", o.lon,
                "live", moving && o.riderAt != null);
        if (o.riderAt != null) { set(d, "delivery_latitude", o.riderAt[0]); set(d, "delivery_longitude", o.riderAt[1]); }
        return ok("Tracking", d);
    }

    private static List<JSONObject> groups(Order o) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray rs = o.json.optJSONArray("restaurants");
        for (int i = 0; i < rs.length(); i++) out.add(rs.optJSONObject(i));
        return out;
    }

    // ---- small helpers (org.json's put and parse throw checked exceptions) ----

    static JSONObject obj(Object... keyValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) set(o, (String) keyValues[i], keyValues[i + 1]);
        return o;
    }

    static JSONObject set(JSONObject o, String key, Object value) {
        try { return o.put(key, value); } catch (JSONException e) { throw new IllegalArgumentException(e); }
    }

    private static JSONObject parse(String text) {
        try { return new JSONObject(text); } catch (JSONException e) { throw new IllegalArgumentException(e); }
    }

    private static double round2(double v) { return Math.round(v * 100) / 100.0; }

    private static String digits(String s) { return s.replaceAll("\\D", ""); }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private String randomAlphanumeric(int n) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }
}
