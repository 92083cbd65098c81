/*
 * Loads remote images into ImageView objects off the calling thread. normalize turns a source into
 * an absolute URL, and load tags the view with it and serves a hit from a shared in-memory LRU
 * cache. On a miss, a four-thread pool downloads the bytes, decodes them once for size and again
 * with a power-of-two sample size, caches the bitmap and posts it to the view only if the view's
 * tag still matches. Any failure leaves the view as it was.
 */
package com.melvora.userapp.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lightweight in-memory image loader for ImageView.
 *
 * Requests are sent with browser-like headers, and images are decoded with
 * basic downsampling to keep lists fast.
 */
public final class ImageLoader {
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome Mobile Safari/537.36";
    private static final String ORIGIN = "https://shop.example/";
    /**
     * The limit is in kilobytes because sizeOf reports kilobytes, giving 12 MB of bitmap memory.
     */
    private static final int CACHE_KB = 12 * 1024;

    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(CACHE_KB) {
        @Override protected int sizeOf(String key, Bitmap value) {
            // At least 1, so even bitmaps under 1 KB count toward the limit.
            return Math.max(1, value.getByteCount() / 1024);
        }
    };

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4);

    private ImageLoader() {}

    /**
     * Null or blank gives ""; "//host/a.png" gets "https:"; absolute http(s) URLs pass unchanged;
     * anything else loses its leading slashes and is joined to ORIGIN, so "/img/a.png" and
     * "img/a.png" give the same URL.
     */
    public static String normalize(String src) {
        if (src == null) return "";
        String value = src.trim();
        if (value.isEmpty()) return "";
        if (value.startsWith("//")) return "https:" + value;
        if (value.startsWith("http://") || value.startsWith("https://")) return value;
        while (value.startsWith("/")) value = value.substring(1);
        return ORIGIN + value;
    }

    public static void load(String src, ImageView imageView) {
        String url = normalize(src);
        if (url.isEmpty() || imageView == null) return;
        // A reused view takes the newest address; an older download then leaves it alone.
        imageView.setTag(url);

        // A hit is applied at once on the calling thread with no download.
        Bitmap cached = CACHE.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }

        EXECUTOR.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(12000);
                connection.setUseCaches(true);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setRequestProperty("Accept", "image/jpeg,image/png,image/webp,image/*,*/*;q=0.8");
                connection.setRequestProperty("Referer", ORIGIN);
                int code = connection.getResponseCode();
                // Status codes below 200 or from 400 up end the task quietly, leaving the view
                // untouched.
                if (code < 200 || code >= 400) return;

                byte[] imageBytes;
                // The whole body is buffered because it is decoded twice below.
                try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[8192];
                    int count;
                    while ((count = input.read(chunk)) != -1) output.write(chunk, 0, count);
                    imageBytes = output.toByteArray();
                }

                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // inJustDecodeBounds fills only outWidth and outHeight without allocating pixels.
                BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, bounds);
                // The target size comes from the measured view, else positive layout-param sizes,
                // else 512. MATCH_PARENT and WRAP_CONTENT are negative constants, so they fall
                // through to 512.
                int targetWidth = imageView.getWidth();
                int targetHeight = imageView.getHeight();
                if (targetWidth <= 0 && imageView.getLayoutParams() != null) targetWidth = imageView.getLayoutParams().width;
                if (targetHeight <= 0 && imageView.getLayoutParams() != null) targetHeight = imageView.getLayoutParams().height;
                if (targetWidth <= 0) targetWidth = 512;
                if (targetHeight <= 0) targetHeight = 512;

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, targetWidth, targetHeight);
                // RGB_565 uses 2 bytes per pixel, half of ARGB_8888, and drops alpha.
                options.inPreferredConfig = Bitmap.Config.RGB_565;

                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
                if (bitmap == null) return;
                // The bitmap is cached even when the view has moved on, so a later request for the
                // URL is a hit.
                CACHE.put(url, bitmap);
                // post runs on the view's UI thread; the tag check skips views that were rebound
                // to another URL meanwhile.
                imageView.post(() -> { if (url.equals(imageView.getTag())) imageView.setImageBitmap(bitmap); });
            } catch (Exception ignored) {
                // Keep the placeholder; one failed image must not crash a list.
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Doubles the sample while both halved dimensions still reach the target. For 2000x1500 and
     * 400x300: 2 gives 1000x750, 4 gives 500x375, 8 would give 250 < 400, so 4 is returned.
     * Unknown dimensions give 1.
     */
    private static int sampleSize(int width, int height, int targetWidth, int targetHeight) {
        int sample = 1;
        if (width <= 0 || height <= 0) return sample;
        while ((width / (sample * 2)) >= targetWidth && (height / (sample * 2)) >= targetHeight) {
            sample *= 2;
        }
        return sample;
    }
}
