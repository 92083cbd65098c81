/* Stand-in for the MapLibre map renderer (native code, not available here): written from the app's calls only; draws no tiles and fetches nothing. */
package org.maplibre.android.maps;

public interface OnMapReadyCallback { void onMapReady(MapLibreMap map); }
