/* Stand-in for the MapLibre map renderer (native code, not available here): written from the app's calls only; draws no tiles and fetches nothing. */
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}
    public static CameraUpdate zoomIn() { return new CameraUpdate(null, Double.NaN, null, 1); }
    public static CameraUpdate zoomOut() { return new CameraUpdate(null, Double.NaN, null, -1); }
    /**
     * Ignores padding, which the real factory keeps clear around the framed bounds.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) { return new CameraUpdate(bounds.getCenter(), Double.NaN, bounds, 0); }
    public static CameraUpdate newLatLngZoom(LatLng target, double zoom) { return new CameraUpdate(target, zoom, null, 0); }
}
