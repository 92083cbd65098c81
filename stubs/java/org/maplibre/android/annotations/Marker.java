/* Stand-in for the MapLibre map renderer (native code, not available here): written from the app's calls only; draws no tiles and fetches nothing. */
package org.maplibre.android.annotations;

import org.maplibre.android.geometry.LatLng;

import java.util.function.Consumer;

public final class Marker {
    private final String title;
    private final Icon icon;
    private final Consumer<Marker> onRemove;
    private LatLng position;

    public Marker(MarkerOptions options, Consumer<Marker> onRemove) {
        position = options.position; title = options.title; icon = options.icon; this.onRemove = onRemove;
    }
    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public String getTitle() { return title; }
    public Icon getIcon() { return icon; }
    public void remove() { onRemove.accept(this); }
}
