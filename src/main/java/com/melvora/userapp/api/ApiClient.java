/*
 * Sends every request of the app to one PHP endpoint and picks the action with a route query
 * parameter. get puts form-encoded params in the URL, post sends them as a form body, and
 * postMultipart builds a multipart body that is only produced when the request runs; all three go
 * through send. send marks the current screen as loading on the calling thread and does the HTTP
 * exchange on a daemon pool thread. It then posts the end of loading and the result back to the
 * main looper. The static silent counter, raised only while runSilently's runnable runs, decides
 * whether a request is tied to a screen.
 */
package com.melvora.userapp.api;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.melvora.userapp.ui.BaseActivity;
import com.melvora.userapp.util.App;
import com.melvora.userapp.util.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * JSON over HTTP to the shop's API: API_BASE + "?route=" + route. Requests run off the main
 * thread and answer on it. Every request not started inside runSilently shows the current
 * screen's loading pulse until it answers.
 */
public final class ApiClient {
    /** The API address: the Java system property melvora.api.base, else the production address. */
    public static final String API_BASE = System.getProperty("melvora.api.base", "https://shop.example/api/index.php");

    /**
     * ok is true for a 2xx reply whose JSON says "success": true. json is the parsed reply, also
     * on failure, or null when there is none. error is the server's message, else a readable
     * failure, never null.
     */
    public interface Callback { void onResult(boolean ok, JSONObject json, String error); }

    /**
     * Replies are delivered through this handler, so callbacks and loading changes run on the main
     * thread, where views may be touched.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A cached pool gives each waiting request its own thread; the threads are daemons, so pending
     * requests do not keep the process's JVM alive.
     */
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "api"); t.setDaemon(true); return t; });
    /**
     * Nesting depth of runSilently. send reads it when a request starts, so a callback fired later
     * runs outside the silent scope unless it opens one itself.
     */
    private static int silent = 0;

    private ApiClient() {}

    /** Requests that r starts show no loading pulse. */
    public static void runSilently(Runnable r) { silent++; try { r.run(); } finally { silent--; } }

    public static void get(String route, Map<String, String> params, Callback cb) {
        String query = form(params);
        // The URL already has "?route=" before the route, so extra params join with '&'; e.g.
        // route "foods" with {q=rice} becomes ?route=foods&q=rice.
        send(route + (query.isEmpty() ? "" : "&" + query), null, null, cb);
    }

    public static void post(String route, Map<String, String> params, Callback cb) {
        // Encoded once on the calling thread; the body lambda only hands this same array to send.
        byte[] body = form(params).getBytes(StandardCharsets.UTF_8);
        send(route, "application/x-www-form-urlencoded; charset=UTF-8", () -> body, cb);
    }

    /** Sends the file, read through the app's ContentResolver, as multipart/form-data with params. */
    public static void postMultipart(String route, Uri file, String field, String fileName, String mime, Map<String, String> params, Callback cb) {
        // The same boundary value labels the Content-Type and separates every part below, so both
        // must be built from this one string.
        String boundary = "----melvora" + System.nanoTime();
        // The body lambda runs on the pool thread inside send, so the file is read off the main
        // thread, and a read error ends in the could-not-reach message.
        send(route, "multipart/form-data; boundary=" + boundary, () -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (params != null) for (Map.Entry<String, String> e : params.entrySet()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            // The file part always comes after all text params; a null mime falls back to a
            // generic binary type.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName + "\"\r\nContent-Type: "
                    + (mime == null ? "application/octet-stream" : mime) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            try (InputStream in = App.ctx().getContentResolver().openInputStream(file)) { in.transferTo(out); }
            // The leading CRLF ends the file bytes, and the two trailing dashes mark the final
            // boundary.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return out.toByteArray();
        }, cb);
    }

    /**
     * Produces the request body when the request runs and may throw; a null Body means the request
     * is sent as a GET.
     */
    private interface Body { byte[] bytes() throws Exception; }

    private static void send(String routeAndQuery, String contentType, Body body, Callback cb) {
        // Read on the caller's thread before the hop to the pool, so the pulse belongs to the
        // screen that started the request.
        Activity screen = App.current();
        BaseActivity owner = silent == 0 && screen instanceof BaseActivity ? (BaseActivity) screen : null;
        if (owner != null) owner.beginLoading();
        // The token is captured now, so a login or logout after this call does not change this
        // request's header.
        String token = SessionManager.get().token();
        POOL.execute(() -> {
            int code = 0; JSONObject json = null; String error;
            HttpURLConnection http = null;
            try {
                http = (HttpURLConnection) new URL(API_BASE + "?route=" + routeAndQuery).openConnection();
                http.setConnectTimeout(10000);
                http.setReadTimeout(20000);
                http.setRequestProperty("Accept", "application/json");
                // With an empty token no Authorization header is sent.
                if (!token.isEmpty()) http.setRequestProperty("Authorization", "Bearer " + token);
                // Output and the POST method are set only when a body exists, so get requests stay
                // plain GETs.
                if (body != null) {
                    byte[] bytes = body.bytes();
                    http.setDoOutput(true);
                    http.setRequestMethod("POST");
                    http.setRequestProperty("Content-Type", contentType);
                    try (OutputStream out = http.getOutputStream()) { out.write(bytes); }
                }
                code = http.getResponseCode();
                // Status 400 and above carries its reply on the error stream, which may be null; a
                // null stream is read as an empty reply.
                InputStream in = code < 400 ? http.getInputStream() : http.getErrorStream();
                String raw = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // A reply that is not a JSON object leaves json null instead of failing the
                // request.
                try { json = new JSONObject(raw); } catch (Exception notJson) { json = null; }
                // Prefers "message", then "error"; e.g. {"success":false,"error":"Bad OTP"} yields
                // "Bad OTP".
                String message = json == null ? "" : json.optString("message", json.optString("error", ""));
                // error stays empty only for a parsed 2xx reply without a message; e.g. HTTP 500
                // with an HTML page gives the unreadable-reply text.
                if (!message.isEmpty()) error = message;
                else if (json == null) error = "The server sent an unreadable reply (HTTP " + code + ").";
                else error = code >= 200 && code < 300 ? "" : "Request failed (HTTP " + code + ").";
            } catch (Exception e) {
                // Any exception, including a failed body read or a timeout, lands here; if it
                // happens before a status is read, code stays 0 and ok is false.
                error = "Could not reach the server. Check your internet connection and try again.";
            } finally {
                if (http != null) http.disconnect();
            }
            // Success needs all three: a 2xx status, a parsed JSON object and a true success flag;
            // a 200 reply with "success": false still fails.
            boolean ok = code >= 200 && code < 300 && json != null && json.optBoolean("success", false);
            // Guarantees a non-empty error whenever ok is false, e.g. for a 200 JSON reply that
            // has neither success nor message.
            if (!ok && error.isEmpty()) error = "Request failed.";
            final JSONObject reply = json; final String err = error;
            // endLoading runs before the callback, so a callback that starts another request
            // counts up from the settled value.
            MAIN.post(() -> {
                if (owner != null) owner.endLoading();
                cb.onResult(ok, reply, err);
            });
        });
    }

    /**
     * Keys and values are URL-encoded as UTF-8, and a null value becomes empty. Null or empty
     * params give "", and pair order follows the map's iteration order.
     */
    private static String form(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }
}
