/* Stand-in for the MapLibre map renderer (native code, not available here): written from the app's calls only; draws no tiles and fetches nothing. */
package org.maplibre.android.annotations;

import org.maplibre.android.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Polyline {
    private final Consumer<Polyline> onRemove;
    private List<LatLng> points;

    public Polyline(PolylineOptions options, Consumer<Polyline> onRemove) { points = new ArrayList<>(options.points); this.onRemove = onRemove; }
    public List<LatLng> getPoints() { return points; }
    public void setPoints(List<LatLng> points) { this.points = new ArrayList<>(points); }
    public void remove() { onRemove.accept(this); }
}
