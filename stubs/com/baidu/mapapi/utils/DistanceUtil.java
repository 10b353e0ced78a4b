// Stand-in for Baidu's map SDK, which no registry serves: only the members this app calls.
package com.baidu.mapapi.utils;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Distance between two map points.
 */
public class DistanceUtil {
    /** Mean radius of the earth in metres. */
    private static final double EARTH_RADIUS = 6371000.0;

    /**
     * Great-circle distance in metres between two points given in microdegrees, by the haversine
     * formula on a sphere of the earth's mean radius.
     */
    public static double getDistance(GeoPoint p1, GeoPoint p2) {
        double lat1 = Math.toRadians(p1.getLatitudeE6() / 1E6);
        double lat2 = Math.toRadians(p2.getLatitudeE6() / 1E6);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians((p2.getLongitudeE6() - p1.getLongitudeE6()) / 1E6);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }
}
