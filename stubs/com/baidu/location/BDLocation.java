// Stand-in for Baidu's location SDK, which no registry serves: only the members this app calls.
package com.baidu.location;

/**
 * One location fix in degrees. The stand-in fix comes from a setting, so it has no accuracy
 * radius or heading: both are 0.
 */
public class BDLocation {
    private final double mLatitude;
    private final double mLongitude;

    public BDLocation(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    /** Accuracy radius in metres: 0, as the fix from the setting is exact. */
    public float getRadius() {
        return 0f;
    }

    /** Heading in degrees: 0, as the fix from the setting has none. */
    public float getDerect() {
        return 0f;
    }
}
