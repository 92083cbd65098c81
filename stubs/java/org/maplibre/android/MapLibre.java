/* Stand-in for the MapLibre map renderer (native code, not available here): written from the app's calls only; draws no tiles and fetches nothing. */
package org.maplibre.android;

import android.content.Context;

public final class MapLibre {
    private static MapLibre instance;
    private MapLibre() {}
    /**
     * Sets nothing up here, unlike the real one, which starts the native renderer.
     */
    public static synchronized MapLibre getInstance(Context context) { if (instance == null) instance = new MapLibre(); return instance; }
}
