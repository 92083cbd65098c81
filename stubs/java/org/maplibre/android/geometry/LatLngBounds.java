/* Stand-in for the MapLibre map renderer (native code, not available here): written from the app's calls only; draws no tiles and fetches nothing. */
package org.maplibre.android.geometry;

public final class LatLngBounds {
    public final double north, south, east, west;

    LatLngBounds(double north, double south, double east, double west) { this.north = north; this.south = south; this.east = east; this.west = west; }
    public LatLng getCenter() { return new LatLng((north + south) / 2, (east + west) / 2); }

    public static final class Builder {
        private double north = -90, south = 90, east = -180, west = 180;
        private int count;
        public Builder include(LatLng point) {
            north = Math.max(north, point.getLatitude()); south = Math.min(south, point.getLatitude());
            east = Math.max(east, point.getLongitude()); west = Math.min(west, point.getLongitude());
            count++; return this;
        }
        /** Like the real map, bounds need at least two points. */
        public LatLngBounds build() {
            // The real builder throws InvalidLatLngBoundsException here, so code that catches that
            // type will not catch this IllegalStateException.
            if (count < 2) throw new IllegalStateException("Cannot create LatLngBounds from fewer than two points");
            return new LatLngBounds(north, south, east, west);
        }
    }
}
