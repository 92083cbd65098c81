/*
 * A stateless function: it converts degree differences to radians and applies the haversine
 * formula; e.g. points one degree of latitude apart on a meridian are about 111.19 km apart.
 */
package com.melvora.userapp.util;

public final class Geo {
    private Geo() {}

    /** Great-circle (haversine) distance in kilometres on a 6371 km sphere. */
    public static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
