/*
 * Shows a live map for one order: it polls the order tracking endpoint and turns each reply into
 * status text, a customer marker, a delivery-partner marker, a straight line between them, and a
 * distance and arrival estimate. onCreate reads the order id, wires the views and loads the map
 * asynchronously. Once the style has loaded, refreshTracking runs, and it runs again on each
 * resume and realtime tick. Each reply rewrites the last* coordinate fields and tracking flags,
 * which updateMapMarkers, updateDistanceAndEta and centerOnCurrentLocations then read, so they see
 * only the latest reply's data.
 */
package com.melvora.userapp.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melvora.userapp.R;
import com.melvora.userapp.api.ApiClient;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.maplibre.android.MapLibre;
import org.maplibre.android.annotations.Icon;
import org.maplibre.android.annotations.IconFactory;
import org.maplibre.android.annotations.Marker;
import org.maplibre.android.annotations.MarkerOptions;
import org.maplibre.android.annotations.Polyline;
import org.maplibre.android.annotations.PolylineOptions;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;

/**
 * Every lifecycle callback is forwarded to the MapView, which MapLibre needs to start, pause and
 * release its rendering. The null checks cover the early finish in onCreate, where mapView is
 * never assigned.
 */
public class DeliveryTrackingActivity extends BaseActivity {
    private static final int LOCATION_PERMISSION_REQUEST = 913;

    private MapView mapView;
    private MapLibreMap map;
    private Icon deliveryIcon;
    private Icon customerIcon;
    private Marker deliveryMarker;
    private Marker customerMarker;
    private Polyline routeLine;

    private TextView tvOrder;
    private TextView tvStatus;
    private TextView tvPartner;
    private TextView tvLive;
    private TextView tvRoute;
    private TextView tvDistance;
    private TextView tvEta;

    private LocationManager locationManager;
    private LocationListener currentLocationListener;
    private boolean locationUpdatesStarted = false;
    private boolean locationPermissionRequested = false;
    private boolean locationPermissionDenied = false;
    private boolean usingCurrentLocation = false;
    /**
     * True only while the normalized status is Picked Up or Out for Delivery; it gates permission
     * handling, location updates and the distance and arrival text.
     */
    private boolean orderTrackingActive = false;
    /**
     * Needs tracking to be active, the reply's live flag and finite partner coordinates all at
     * once.
     */
    private boolean deliveryLocationLive = false;
    /**
     * These two flags limit each single-point camera move to one time, so later polls do not keep
     * pulling the view back.
     */
    private boolean customerOnlyCameraSet = false;
    private boolean deliveryOnlyCameraSet = false;
    private boolean mapReady = false;
    /**
     * Set once both points have been fitted; after that, updateMapMarkers no longer moves the
     * camera.
     */
    private boolean initialFitDone = false;
    /**
     * Keeps at most one tracking request outstanding, because refreshTracking returns early while
     * it is set.
     */
    private boolean requestInFlight = false;

    private int orderId;
    /**
     * NaN marks an unknown coordinate, and finite() treats NaN and infinity alike as missing.
     */
    private double lastDeliveryLat = Double.NaN;
    private double lastDeliveryLon = Double.NaN;
    private double lastCustomerLat = Double.NaN;
    private double lastCustomerLon = Double.NaN;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing or non-positive order_id closes the screen at once, and the return keeps the
        // rest of setup from running.
        orderId = getIntent().getIntExtra("order_id", 0);
        if (orderId <= 0) {
            finish();
            return;
        }

        // MapLibre must be initialized before the layout inflates its MapView.
        MapLibre.getInstance(this);

        setContentView(R.layout.activity_delivery_tracking);

        mapView = findViewById(R.id.mapView);
        tvOrder   = findViewById(R.id.tvOrder);
        tvStatus  = findViewById(R.id.tvStatus);
        tvPartner = findViewById(R.id.tvPartner);
        tvLive    = findViewById(R.id.tvLive);
        tvRoute   = findViewById(R.id.tvRoute);
        tvDistance = findViewById(R.id.tvDistance);
        tvEta     = findViewById(R.id.tvEta);

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        tvOrder.setText("ORDER #" + orderId);

        View zoomIn = findViewById(R.id.btnZoomIn);
        // The zoom buttons do nothing until the async map callback has assigned map.
        zoomIn.setOnClickListener(v -> { if (map != null) map.animateCamera(CameraUpdateFactory.zoomIn(), 260); });

        View zoomOut = findViewById(R.id.btnZoomOut);
        zoomOut.setOnClickListener(v -> { if (map != null) map.animateCamera(CameraUpdateFactory.zoomOut(), 260); });

        View center = findViewById(R.id.btnCenter);
        center.setOnClickListener(v -> centerOnCurrentLocations());

        mapView.getMapAsync(mapLibreMap -> {
            map = mapLibreMap;
            // mapReady stays false until the style callback runs, so marker code never adds
            // annotations before a style exists.
            mapReady = false;

            mapLibreMap.getUiSettings().setCompassEnabled(true);
            mapLibreMap.getUiSettings().setRotateGesturesEnabled(true);
            mapLibreMap.getUiSettings().setTiltGesturesEnabled(false);

            // If icon creation throws, both icons become null and markers fall back to the default
            // marker image.
            try {
                IconFactory factory = IconFactory.getInstance(DeliveryTrackingActivity.this);
                deliveryIcon = iconFromDrawable(factory, R.drawable.ic_tracking_delivery);
                customerIcon = iconFromDrawable(factory, R.drawable.ic_tracking_home);
            } catch (Exception e) {
                deliveryIcon = null;
                customerIcon = null;
            }

            String styleUrl = "https://tiles.openfreemap.org/styles/liberty";

            try {
                // Only after the style loads does the first poll draw markers; the catch still
                // polls so the text panels fill in even without a map.
                mapLibreMap.setStyle(new Style.Builder().fromUri(styleUrl), style -> {
                    mapReady = true;
                    refreshTracking();
                });
            } catch (Exception e) {
                mapReady = false;
                tvLive.setText("Map could not be loaded. Check your internet connection and try again.");
                refreshTracking();
            }
        });
    }

    /**
     * Renders the drawable into a square 48dp bitmap, for example 96×96 px at density 2.0;
     * Math.max keeps the size at least 1 px. Returns null when the drawable is missing.
     */
    private Icon iconFromDrawable(IconFactory factory, int resId) {
        Drawable drawable = getDrawable(resId);
        if (drawable == null) return null;

        int size = Math.max(1, (int) (48 * getResources().getDisplayMetrics().density));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, size, size);
        drawable.draw(canvas);

        return factory.fromBitmap(bitmap);
    }

    private void showMapConfigError() {
        tvLive.setText("MapTiler key is not configured. Add your new API key in res/values/maptiler.xml.");
        tvStatus.setText("MAP CONFIGURATION REQUIRED");
        tvStatus.setBackground(rounded(0xFFD93025, 14));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null) mapView.onResume();
        // Polls on every resume so the screen shows fresh data without waiting for the next tick.
        refreshTracking();
    }

    @Override
    protected void onPause() {
        // Location updates stop before pausing so the listener does not keep running in the
        // background.
        stopCurrentLocationUpdates();
        if (mapView != null) mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mapView != null) mapView.onStart();
    }

    @Override
    protected void onStop() {
        if (mapView != null) mapView.onStop();
        super.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) mapView.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        // Clearing mapReady here also stops any running marker animation from scheduling further
        // frames.
        mapReady = false;
        requestInFlight = false;
        stopCurrentLocationUpdates();
        if (mapView != null) mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onRealtimeTick() { refreshTracking(); }

    /**
     * Builds the request from orderId alone. The callback updates the status views, rewrites the
     * stored coordinates and flags, then redraws the markers and the distance text in that order.
     */
    private void refreshTracking() {
        if (requestInFlight || orderId <= 0) return;
        requestInFlight = true;

        Map<String, String> params = new HashMap<>();
        params.put("id", String.valueOf(orderId));

        ApiClient.runSilently(() -> ApiClient.get("orders/tracking", params, (ok, json, msg) -> {
            // The flag is cleared before any early return, so a failed or late reply still allows
            // the next poll; the finishing check stops view updates on a closing screen.
            requestInFlight = false;
            if (isFinishing() || isDestroyed()) return;

            if (!ok || json == null) {
                // Shows the server message if it is not blank, otherwise a fixed fallback; markers
                // and stored coordinates keep their previous values.
                tvLive.setText(msg == null || msg.trim().isEmpty()
                        ? "Unable to load live location."
                        : msg);
                return;
            }

            JSONObject data = json.optJSONObject("data");
            // Reads fields from a nested "data" object when present, else from the top-level
            // reply.
            if (data == null) data = json;

            String status = normalizeStatus(data.optString("status", "Pending"));
            // A JSON null partner name shows the generic label instead of the text "null".
            String partner = data.isNull("delivery_partner_name") ? "Delivery partner" : data.optString("delivery_partner_name").trim();
            tvPartner.setText("Delivery partner: " + partner);
            tvStatus.setText(status.toUpperCase(Locale.US));
            tvStatus.setBackground(rounded(statusBg(status), 14));

            double deliveryLat = data.optDouble("delivery_latitude", Double.NaN);
            double deliveryLon = data.optDouble("delivery_longitude", Double.NaN);
            double customerLat = data.optDouble("customer_latitude", Double.NaN);
            double customerLon = data.optDouble("customer_longitude", Double.NaN);

            // Compares against normalized names, so a raw "out_for_delivery" becomes "Out for
            // Delivery" and counts as active.
            orderTrackingActive = "Picked Up".equalsIgnoreCase(status)
                    || "Out for Delivery".equalsIgnoreCase(status);

            deliveryLocationLive = orderTrackingActive
                    && data.optBoolean("live", false)
                    && finite(deliveryLat)
                    && finite(deliveryLon);

            // Only the live branch keeps partner coordinates; every other branch clears them, so
            // no stale partner position is drawn or measured.
            if (deliveryLocationLive) {
                tvLive.setText("● LIVE LOCATION  •  Refreshing every 5 seconds");
                lastDeliveryLat = deliveryLat;
                lastDeliveryLon = deliveryLon;
            } else if (orderTrackingActive) {
                tvLive.setText("Waiting for delivery partner's GPS location…");
                lastDeliveryLat = Double.NaN;
                lastDeliveryLon = Double.NaN;
            } else if ("Delivered".equalsIgnoreCase(status) || "Cancelled".equalsIgnoreCase(status)) {
                tvLive.setText("Live location sharing has ended.");
                lastDeliveryLat = Double.NaN;
                lastDeliveryLon = Double.NaN;
            } else {
                tvLive.setText("Live tracking starts after Picked Up.");
                lastDeliveryLat = Double.NaN;
                lastDeliveryLon = Double.NaN;
            }

            // Customer coordinates come only from the reply, and non-finite values become NaN. Any
            // running device location updates are stopped on each reply.
            usingCurrentLocation = false;
            lastCustomerLat = finite(customerLat) ? customerLat : Double.NaN;
            lastCustomerLon = finite(customerLon) ? customerLon : Double.NaN;
            stopCurrentLocationUpdates();

            updateMapMarkers(deliveryLocationLive);
            updateDistanceAndEta();
        }));
    }

    /**
     * Each marker and the line are created on first need, moved on later calls and removed when
     * their data is gone; a null field means that annotation is not on the map.
     */
    private void updateMapMarkers(boolean deliveryLive) {
        if (map == null || !mapReady) return;

        boolean hasCustomer = finite(lastCustomerLat) && finite(lastCustomerLon);
        boolean hasDelivery = deliveryLive && finite(lastDeliveryLat) && finite(lastDeliveryLon);

        if (hasCustomer) {
            LatLng point = new LatLng(lastCustomerLat, lastCustomerLon);
            if (customerMarker == null) {
                MarkerOptions options = new MarkerOptions()
                        .position(point)
                        .title("Selected order delivery address");
                if (customerIcon != null) options.icon(customerIcon);
                customerMarker = map.addMarker(options);
            } else {
                customerMarker.setPosition(point);
            }
        } else if (customerMarker != null) {
            customerMarker.remove();
            customerMarker = null;
        }

        if (hasDelivery) {
            LatLng point = new LatLng(lastDeliveryLat, lastDeliveryLon);
            if (deliveryMarker == null) {
                MarkerOptions options = new MarkerOptions()
                        .position(point)
                        .title("Delivery partner");
                if (deliveryIcon != null) options.icon(deliveryIcon);
                deliveryMarker = map.addMarker(options);
            } else {
                // An existing partner marker glides to the new position instead of jumping.
                animateMarker(deliveryMarker, point);
            }
        } else if (deliveryMarker != null) {
            deliveryMarker.remove();
            deliveryMarker = null;
        }

        // The line is a straight two-point segment, drawn only when both positions are known.
        if (hasDelivery && hasCustomer) {
            LatLng deliveryPoint = new LatLng(lastDeliveryLat, lastDeliveryLon);
            LatLng customerPoint = new LatLng(lastCustomerLat, lastCustomerLon);
            if (routeLine == null) {
                routeLine = map.addPolyline(new PolylineOptions()
                        .add(deliveryPoint, customerPoint)
                        .color(ORANGE)
                        .width(5f));
            } else {
                routeLine.setPoints(Arrays.asList(deliveryPoint, customerPoint));
            }
        } else if (routeLine != null) {
            routeLine.remove();
            routeLine = null;
        }

        // Keeps moving the camera automatically until a two-point fit has succeeded.
        if (!initialFitDone) centerOnCurrentLocations();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are handled only for this request code and only while tracking is active.
        if (requestCode == LOCATION_PERMISSION_REQUEST && orderTrackingActive) {
            locationPermissionRequested = false;
            // An empty result array, which Android returns when the request is interrupted, counts
            // as denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                locationPermissionDenied = false;
                startCurrentLocationUpdates();
            } else {
                // Remembering the denial stops startCurrentLocationUpdates from asking again in
                // this activity instance.
                locationPermissionDenied = true;
                tvLive.setText("Live delivery partner location is shown against the address selected for this order.");
                updateDistanceAndEta();
            }
        }
    }

    private void startCurrentLocationUpdates() {
        if (!orderTrackingActive || locationUpdatesStarted || isFinishing() || isDestroyed()) return;

        boolean fineGranted = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseGranted = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // Either fine or coarse permission is enough; the prompt is shown at most once while a
        // request is pending or after a denial.
        if (!fineGranted && !coarseGranted) {
            if (!locationPermissionRequested && !locationPermissionDenied) {
                locationPermissionRequested = true;
                requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, LOCATION_PERMISSION_REQUEST);
            }
            return;
        }

        if (locationManager == null) return;

        currentLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                applyCurrentLocation(location);
            }

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        };

        // The newest last-known fix from GPS or network is applied first. Then each enabled
        // provider reports every 5000 ms with no distance filter on the main looper, all to one
        // shared listener.
        try {
            Location best = null;
            String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
            for (String provider : providers) {
                try {
                    Location last = locationManager.getLastKnownLocation(provider);
                    // The fix with the later timestamp wins, for example a network fix newer than
                    // the last GPS fix.
                    if (last != null && (best == null || last.getTime() > best.getTime())) best = last;
                } catch (Exception ignored) {
                }
            }
            if (best != null) applyCurrentLocation(best);

            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 0f,
                        currentLocationListener, Looper.getMainLooper());
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000L, 0f,
                        currentLocationListener, Looper.getMainLooper());
            }
            // Set only if registration did not throw; both catch branches leave it false so a
            // later call can retry.
            locationUpdatesStarted = true;

        } catch (SecurityException ignored) {
            locationUpdatesStarted = false;
        } catch (Exception ignored) {
            locationUpdatesStarted = false;
        }
    }

    private void stopCurrentLocationUpdates() {
        // With no listener registered this only resets the field and flag, so repeated calls do no
        // harm.
        if (locationManager != null && currentLocationListener != null) {
            try {
                locationManager.removeUpdates(currentLocationListener);
            } catch (Exception ignored) {
            }
        }
        currentLocationListener = null;
        locationUpdatesStarted = false;
    }

    private void applyCurrentLocation(Location location) {
        // The phone's own location is not applied; distances use the order's delivery address.
    }

    private void updateDistanceAndEta() {
        if (tvDistance == null || tvEta == null) return;

        boolean hasCustomer = finite(lastCustomerLat) && finite(lastCustomerLon);
        boolean hasDelivery = deliveryLocationLive && finite(lastDeliveryLat) && finite(lastDeliveryLon);

        if (tvRoute != null) {
            if (hasCustomer && hasDelivery) {
                tvRoute.setText("Route line: Selected delivery address → Delivery partner");
            } else {
                tvRoute.setText("Route line appears when both locations are available");
            }
        }

        // Checks run in order: tracking inactive shows dashes, then a missing customer point, then
        // a missing partner point; only with both does it measure.
        if (!orderTrackingActive) {
            tvDistance.setText("Distance: —");
            tvEta.setText("Estimated arrival: —");
            return;
        }

        if (!hasCustomer) {
            tvDistance.setText("Distance: waiting for your location…");
            tvEta.setText("Estimated arrival: calculating…");
            return;
        }

        if (!hasDelivery) {
            tvDistance.setText("Distance: waiting for delivery partner's GPS…");
            tvEta.setText("Estimated arrival: calculating…");
            return;
        }

        float[] result = new float[1];
        // distanceBetween writes the straight-line distance in metres into result[0].
        Location.distanceBetween(lastCustomerLat, lastCustomerLon,
                lastDeliveryLat, lastDeliveryLon, result);

        double km = result[0] / 1000.0;
        String source = "from selected delivery address";
        tvDistance.setText(String.format(Locale.US, "Partner is %.2f km away (%s)", km, source));

        // Road length is taken as 1.3 times the straight line, with a range between 20 km/h plus 2
        // min and 15 km/h plus 4 min. For km = 2.0: roadKm = 2.6, fast = ceil(7.8 + 2) = 10, slow
        // = ceil(10.4 + 4) = 15, shown as "about 10–15 min".
        double roadKm = km * 1.30;
        int fastMin = (int) Math.ceil(roadKm / 20.0 * 60.0 + 2.0);
        int slowMin = (int) Math.ceil(roadKm / 15.0 * 60.0 + 4.0);
        // Keeps the fast bound at least 1 and the slow bound never below the fast one.
        fastMin = Math.max(1, fastMin);
        slowMin = Math.max(fastMin, slowMin);

        // Under 80 m, a fixed nearby range replaces the computed one.
        if (km < 0.08) {
            tvEta.setText("Estimated arrival: nearby · about 1–4 min");
        } else {
            tvEta.setText(String.format(Locale.US, "Estimated arrival: about %d–%d min", fastMin, slowMin));
        }
    }

    /**
     * Moves the marker from its current position to the target over 700 ms in steps about 16 ms
     * apart on the main thread. The ease-in-out curve gives eased = 0.125 at t = 0.25 and 0.875 at
     * t = 0.75. It stops when t reaches 1 or mapReady turns false.
     */
    private void animateMarker(final Marker marker, final LatLng to) {
        final LatLng from = marker.getPosition();
        // With no current position there is nothing to interpolate from, so it jumps straight to
        // the target.
        if (from == null) {
            marker.setPosition(to);
            return;
        }

        final double fromLat = from.getLatitude();
        final double fromLon = from.getLongitude();
        final long start = System.currentTimeMillis();
        final long duration = 700;
        final Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = System.currentTimeMillis() - start;
                double t = Math.min(1.0, elapsed / (double) duration);
                double eased = t < 0.5 ? 2 * t * t : 1 - Math.pow(-2 * t + 2, 2) / 2;
                marker.setPosition(new LatLng(
                        fromLat + (to.getLatitude() - fromLat) * eased,
                        fromLon + (to.getLongitude() - fromLon) * eased));
                if (t < 1.0 && mapReady) handler.postDelayed(this, 16);
            }
        });
    }

    /**
     * With both points known, fits both inside an 80dp padded bounds; otherwise it zooms to level
     * 15 on the one known point, but only the first time for each kind. The center button also
     * calls this, so after those first moves a tap changes nothing unless both points are known.
     */
    private void centerOnCurrentLocations() {
        if (map == null) return;

        boolean hasDelivery = finite(lastDeliveryLat) && finite(lastDeliveryLon);
        boolean hasCustomer = finite(lastCustomerLat) && finite(lastCustomerLon);

        if (hasDelivery && hasCustomer) {
            // If the fit throws, initialFitDone stays false, so a later poll tries again.
            try {
                LatLngBounds bounds = new LatLngBounds.Builder()
                        .include(new LatLng(lastDeliveryLat, lastDeliveryLon))
                        .include(new LatLng(lastCustomerLat, lastCustomerLon))
                        .build();
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, dp(80)), 650);
                initialFitDone = true;
            } catch (Exception ignored) {
            }
        } else if (hasDelivery && !deliveryOnlyCameraSet) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(lastDeliveryLat, lastDeliveryLon), 15.0), 550);
            deliveryOnlyCameraSet = true;
        } else if (hasCustomer && !customerOnlyCameraSet) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(lastCustomerLat, lastCustomerLon), 15.0), 550);
            customerOnlyCameraSet = true;
        }
    }

    /**
     * Lowercases the value, turns underscores and hyphens into spaces, collapses runs of
     * whitespace, then maps known spellings to one canonical name. For example, "  PICKED_UP "
     * becomes "picked up" and returns "Picked Up". Unknown values come back trimmed; null or blank
     * gives "Pending".
     */
    private String normalizeStatus(String value) {
        String s = value == null
                ? ""
                : value.trim().toLowerCase(Locale.US)
                .replace('_', ' ')
                .replace('-', ' ');
        s = s.replaceAll("\\s+", " ");

        if (s.equals("picked up") || s.equals("pickedup") || s.equals("pickup")) return "Picked Up";
        if (s.equals("out for delivery") || s.equals("on the way") || s.equals("on way")) return "Out for Delivery";
        if (s.equals("delivered") || s.equals("delivery completed")) return "Delivered";
        if (s.equals("cancelled") || s.equals("canceled")) return "Cancelled";
        if (s.equals("confirmed")) return "Confirmed";
        if (s.equals("preparing") || s.equals("preparation")) return "Preparing";
        if (s.equals("ready")) return "Ready";
        if (s.equals("pending")) return "Pending";

        return value == null || value.trim().isEmpty() ? "Pending" : value.trim();
    }

    /**
     * Rejects both NaN and either infinity, so only real coordinates count as present.
     */
    private boolean finite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * Statuses not listed here get the muted colour; the inputs are normalized names compared
     * without regard to case.
     */
    private int statusBg(String status) {
        if ("Delivered".equalsIgnoreCase(status)) return GREEN;
        if ("Cancelled".equalsIgnoreCase(status)) return 0xFFD93025;
        if ("Picked Up".equalsIgnoreCase(status) || "Out for Delivery".equalsIgnoreCase(status)) return ORANGE;
        return MUTED;
    }
}
