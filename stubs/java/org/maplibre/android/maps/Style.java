/* Stand-in for the MapLibre map renderer (native code, not available here): written from the app's calls only; draws no tiles and fetches nothing. */
package org.maplibre.android.maps;

public final class Style {
    Style() {}

    public interface OnStyleLoaded { void onStyleLoaded(Style style); }

    public static final class Builder {
        String uri;
        public Builder fromUri(String uri) { this.uri = uri; return this; }
    }
}
