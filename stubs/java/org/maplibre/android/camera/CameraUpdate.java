/* Stand-in for the MapLibre map renderer (native code, not available here): written from the app's calls only; draws no tiles and fetches nothing. */
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;

/** What the camera was asked to do: a zoom step, a point and zoom, or bounds to frame. */
public final class CameraUpdate {
    /**
     * The real CameraUpdate is an interface; these fields only record the request.
     */
    public final LatLng target;
    public final double zoom;
    public final LatLngBounds bounds;
    public final int zoomStep;

    CameraUpdate(LatLng target, double zoom, LatLngBounds bounds, int zoomStep) {
        this.target = target; this.zoom = zoom; this.bounds = bounds; this.zoomStep = zoomStep;
    }
}
