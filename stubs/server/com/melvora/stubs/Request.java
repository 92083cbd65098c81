// Stand-in: part of a small working replacement of the shop's HTTP API server for runs and tests,
// not the real server. Parses one API request: route, query and form parameters, multipart files,
// and the bearer token.
package com.melvora.stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.melvora.stubs.ShopServer.Fail;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Request {
    record Part(String filename, String type, byte[] data) {}

    private static final Pattern NAME = Pattern.compile("(?i)(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i);\\s*filename=\"([^\"]*)\"");

    final String method, route, token;
    final Map<String, String> params = new HashMap<>();
    final Map<String, Part> files = new HashMap<>();

    Request(HttpExchange ex) throws IOException {
        method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        parseForm(ex.getRequestURI().getRawQuery());
        route = params.getOrDefault("route", "").trim();
        String auth = Objects.toString(ex.getRequestHeaders().getFirst("Authorization"), "");
        token = auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : "";
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "").toLowerCase(Locale.ROOT);
        if (type.startsWith("multipart/form-data")) parseMultipart(body, boundary(ex.getRequestHeaders().getFirst("Content-Type")));
        else if (type.isEmpty() || type.startsWith("application/x-www-form-urlencoded")) parseForm(new String(body, UTF_8));
    }

    /** Trimmed parameter, "" when absent. */
    String p(String key) { return params.getOrDefault(key, "").trim(); }

    String need(String key) {
        String v = p(key);
        if (v.isEmpty()) throw new Fail(400, "Missing " + key.replace('_', ' '));
        return v;
    }

    int id(String key) {
        try { return Integer.parseInt(need(key)); } catch (NumberFormatException e) { throw new Fail(400, "Invalid " + key.replace('_', ' ')); }
    }

    double num(String key) {
        double v;
        try { v = Double.parseDouble(need(key)); } catch (NumberFormatException e) { v = Double.NaN; }
        if (!Double.isFinite(v)) throw new Fail(400, "Invalid " + key);
        return v;
    }

    private void parseForm(String text) {
        if (text == null || text.isEmpty()) return;
        try {
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) continue;
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
        } catch (IllegalArgumentException e) { throw new Fail(400, "Malformed request"); }
    }

    private static String boundary(String contentType) {
        Matcher m = Pattern.compile("(?i)boundary=(\"?)([^\";]+)\\1").matcher(contentType);
        if (!m.find()) throw new Fail(400, "Missing multipart boundary");
        return m.group(2).trim();
    }

    /** Splits a multipart body on its boundary; works on bytes so file contents stay intact. */
    private void parseMultipart(byte[] body, String boundary) {
        byte[] first = ("--" + boundary).getBytes(ISO_8859_1), next = ("\r\n--" + boundary).getBytes(ISO_8859_1);
        byte[] blank = {'\r', '\n', '\r', '\n'};
        int at = indexOf(body, first, 0);
        if (at < 0) throw new Fail(400, "Malformed multipart body");
        at += first.length;
        while (at + 1 < body.length && !(body[at] == '-' && body[at + 1] == '-')) {
            int headStart = at + 2, headEnd = indexOf(body, blank, headStart);
            if (headEnd < 0) throw new Fail(400, "Malformed multipart body");
            int end = indexOf(body, next, headEnd + 4);
            if (end < 0) throw new Fail(400, "Malformed multipart body");
            String name = null, filename = null, type = "";
            for (String line : new String(body, headStart, headEnd - headStart, UTF_8).split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    String v = line.substring(20);
                    Matcher n = NAME.matcher(v), f = FILENAME.matcher(v);
                    if (n.find()) name = n.group(1);
                    if (f.find()) filename = f.group(1);
                } else if (lower.startsWith("content-type:")) type = line.substring(13).trim();
            }
            byte[] data = Arrays.copyOfRange(body, headEnd + 4, end);
            if (name != null) {
                if (filename != null) files.put(name, new Part(filename, type, data));
                else params.put(name, new String(data, UTF_8));
            }
            at = end + next.length;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int k = 0; k < needle.length; k++) if (hay[i + k] != needle[k]) continue outer;
            return i;
        }
        return -1;
    }
}
