/*
 * Gets one location fix for a checkout caller and reports it through Callback at most once. After
 * permission and service checks, it takes the newest cached fix that is accurate and recent
 * enough. Otherwise it registers one listener with GPS and network updates on the main looper and
 * posts a 12 s timeout. The listener and the timeout share a finished flag: whichever runs first
 * unregisters the listener and reports, and the other then does nothing.
 */
package com.melvora.userapp.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Fresh-location helper used by checkout controls. It first uses the newest cached
 * provider fix if that cache is fresh and accurate enough, otherwise it asks for
 * live updates until an accurate fix arrives or the timeout passes.
 */
public final class LiveLocationHelper {
    /**
     * onSuccess from a cached fix runs synchronously on the caller's thread; callbacks from live
     * updates or the timeout run on the main thread.
     */
    public interface Callback { void onSuccess(double latitude, double longitude, float accuracyMeters); void onError(String message); }
    private static final long TIMEOUT_MS = 12000L;
    /**
     * Two minutes.
     */
    private static final long MAX_CACHED_AGE_MS = 2 * 60 * 1000L;
    private static final int MAX_ACCURACY_METERS = 250;
    private LiveLocationHelper(){}

    public static void getFresh(Activity activity, Callback callback) {
        // With a null activity or callback nothing is reported at all.
        if (activity == null || callback == null) return;
        boolean fine = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarse = activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) { callback.onError("Location permission is required for delivery charge calculation."); return; }
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) { callback.onError("Location service is unavailable."); return; }

        Location cached = bestCachedLocation(locationManager, fine, coarse);
        if (cached != null) {
            callback.onSuccess(cached.getLatitude(), cached.getLongitude(), cached.getAccuracy());
            return;
        }

        // Handler and listener both use the main looper, so the timeout and fixes touch the
        // finished flag on one thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        // A one-element array lets the anonymous listener and the lambda change a shared value.
        final boolean[] finished = new boolean[]{false};
        final LocationListener listener = new LocationListener() {
            private void accept(Location location){
                // Live fixes are checked for accuracy only, not age; the first one within 250 m
                // wins.
                if (finished[0] || !isUsable(location, false)) return;
                finished[0] = true;
                try { locationManager.removeUpdates(this); } catch (Exception ignored) {}
                // The handler belongs to this call alone, so clearing all its messages cancels
                // only this call's timeout.
                handler.removeCallbacksAndMessages(null);
                callback.onSuccess(location.getLatitude(), location.getLongitude(), location.getAccuracy());
            }
            @Override public void onLocationChanged(Location location) { accept(location); }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
        };

        Runnable timeout = () -> {
            if (finished[0]) return;
            finished[0] = true;
            try { locationManager.removeUpdates(listener); } catch (Exception ignored) {}
            callback.onError("Could not get a location with accuracy of " + MAX_ACCURACY_METERS +
                    " metres or better. Check that Location is turned on and try again.");
        };

        // True once either provider registered; both then feed the same listener.
        boolean requested = false;
        try {
            if (isEnabled(locationManager, LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, listener, Looper.getMainLooper());
                requested = true;
            }
        } catch (SecurityException ignored) {} catch (Exception ignored) {}
        try {
            if (isEnabled(locationManager, LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, listener, Looper.getMainLooper());
                requested = true;
            }
        } catch (SecurityException ignored) {} catch (Exception ignored) {}
        // Neither provider could be registered, so nothing would ever report and the error is sent
        // now.
        if (!requested) {
            try { locationManager.removeUpdates(listener); } catch (Exception ignored) {}
            callback.onError("Turn on GPS / Location and try again.");
            return;
        }
        // The timeout is posted only after at least one registration succeeded.
        handler.postDelayed(timeout, TIMEOUT_MS);
    }

    /**
     * Picks the newest usable last-known fix by timestamp, not by accuracy, across GPS (only with
     * fine permission), network and passive; a provider that throws is skipped.
     */
    private static Location bestCachedLocation(LocationManager locationManager, boolean fine, boolean coarse) {
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            try {
                if (provider.equals(LocationManager.GPS_PROVIDER) && !fine) continue;
                if (provider.equals(LocationManager.NETWORK_PROVIDER) && !(fine || coarse)) continue;
                Location location = locationManager.getLastKnownLocation(provider);
                if (!isUsable(location, true)) continue;
                if (best == null || location.getTime() > best.getTime()) best = location;
            } catch (SecurityException ignored) {} catch (Exception ignored) {}
        }
        return best;
    }

    /**
     * Accuracy must lie in (0, 250] metres, since 0 means none was reported. With requireRecent,
     * age must lie in 0..120000 ms, so future timestamps fail: a 90 s old, 40 m fix passes, a 3
     * minute old one does not.
     */
    private static boolean isUsable(Location location, boolean requireRecent) {
        if (location == null) return false;
        float accuracy = location.getAccuracy();
        if (accuracy <= 0f || accuracy > MAX_ACCURACY_METERS) return false;
        if (requireRecent) {
            long age = System.currentTimeMillis() - location.getTime();
            if (age < 0 || age > MAX_CACHED_AGE_MS) return false;
        }
        return true;
    }

    private static boolean isEnabled(LocationManager locationManager, String provider){
        // A provider that cannot be queried is treated as disabled.
        try { return locationManager.isProviderEnabled(provider); } catch (Exception ignored) { return false; }
    }
}
