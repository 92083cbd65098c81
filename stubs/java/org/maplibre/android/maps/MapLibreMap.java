/* Stand-in for the MapLibre map renderer (native code, not available here): written from the app's calls only; draws no tiles and fetches nothing. */
package org.maplibre.android.maps;

import android.view.View;

import org.maplibre.android.annotations.Marker;
import org.maplibre.android.annotations.MarkerOptions;
import org.maplibre.android.annotations.Polyline;
import org.maplibre.android.annotations.PolylineOptions;
import org.maplibre.android.camera.CameraUpdate;

import java.util.ArrayList;
import java.util.List;

/** Keeps the markers, lines and camera it is given, so what a screen drew can be read back. */
public final class MapLibreMap {
    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraUpdate camera;

    MapLibreMap(View view) { this.view = view; }

    public UiSettings getUiSettings() { return uiSettings; }

    /** The style "loads" on the main thread after this call, as a real map's does. */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        view.post(() -> { if (callback != null) callback.onStyleLoaded(new Style()); });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers::remove);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options, polylines::remove);
        polylines.add(line);
        return line;
    }

    /**
     * Stores the update at once and ignores durationMs, where the real map moves the camera over
     * that time.
     */
    public void animateCamera(CameraUpdate update, int durationMs) { camera = update; }

    public List<Marker> getMarkers() { return new ArrayList<>(markers); }
    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }
    public CameraUpdate getCamera() { return camera; }
}
