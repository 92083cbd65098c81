/* Stand-in for the MapLibre map renderer (native code, not available here): written from the app's calls only; draws no tiles and fetches nothing. */
package org.maplibre.android.annotations;

import org.maplibre.android.geometry.LatLng;

public final class MarkerOptions {
    LatLng position;
    String title;
    Icon icon;
    public MarkerOptions position(LatLng position) { this.position = position; return this; }
    public MarkerOptions title(String title) { this.title = title; return this; }
    public MarkerOptions icon(Icon icon) { this.icon = icon; return this; }
}
