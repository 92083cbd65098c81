/* Stand-in for the MapLibre map renderer (native code, not available here): written from the app's calls only; draws no tiles and fetches nothing. */
package org.maplibre.android.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A plain view where the map would be; hands its map to the callback on the main thread, as a real map would. */
public class MapView extends FrameLayout {
    private final MapLibreMap map = new MapLibreMap(this);

    public MapView(Context context) { this(context, null); }
    public MapView(Context context, AttributeSet attrs) { super(context, attrs); setBackgroundColor(0xFFE6ECE1); }

    public void getMapAsync(OnMapReadyCallback callback) { post(() -> callback.onMapReady(map)); }

    /**
     * These lifecycle calls do nothing here, while the real MapView starts, pauses and frees its
     * renderer through them.
     */
    public void onStart() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onLowMemory() {}
    public void onDestroy() {}
    public void onSaveInstanceState(Bundle outState) {}
}
