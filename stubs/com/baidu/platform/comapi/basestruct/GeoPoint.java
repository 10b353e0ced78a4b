// Stand-in for Baidu's map SDK, which no registry serves: only the members this app calls.
package com.baidu.platform.comapi.basestruct;

/**
 * A point on the map in microdegrees: latitude and longitude multiplied by 1E6 and held as ints,
 * so 30.27 degrees is 30270000.
 */
public class GeoPoint {
    private final int mLatitudeE6;
    private final int mLongitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        mLatitudeE6 = latitudeE6;
        mLongitudeE6 = longitudeE6;
    }

    public int getLatitudeE6() {
        return mLatitudeE6;
    }

    public int getLongitudeE6() {
        return mLongitudeE6;
    }

    @Override
    public String toString() {
        return "GeoPoint(" + mLatitudeE6 + ", " + mLongitudeE6 + ")";
    }
}
