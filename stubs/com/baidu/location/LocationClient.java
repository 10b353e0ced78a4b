// Stand-in for Baidu's location SDK, which no registry serves: only the members this app calls.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Location service client. Instead of locating the device it reports the position set in the JVM
 * system property "vinew.location" as "latitude,longitude" in degrees (default "30.27,120.15";
 * an unreadable value also gives the default), read at each fix.
 * <p>
 * start() posts a fix to the main looper, which every registered listener receives; with a scan
 * span of 1000 ms or more the fix repeats at that interval until stop(). stop() drops fixes not
 * yet delivered. start() while started does nothing.
 */
public class LocationClient {
    public static final String LOCATION_PROPERTY = "vinew.location";
    public static final String DEFAULT_LOCATION = "30.27,120.15";
    private static final double DEFAULT_LATITUDE = 30.27;
    private static final double DEFAULT_LONGITUDE = 120.15;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted;

    private final Runnable mDeliver = new Runnable() {
        @Override
        public void run() {
            BDLocation location = readLocation();
            for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
                listener.onReceiveLocation(location);
            }
            if (mStarted && mOption.scanSpan >= 1000) {
                mHandler.postDelayed(this, mOption.scanSpan);
            }
        }
    };

    /**
     * The context is not needed: the fix comes from a system property.
     */
    public LocationClient(Context context) {
    }

    /**
     * Adds a listener; one registered twice gets each fix twice.
     */
    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        mHandler.post(mDeliver);
    }

    public void stop() {
        mStarted = false;
        mHandler.removeCallbacks(mDeliver);
    }

    private static BDLocation readLocation() {
        String value = System.getProperty(LOCATION_PROPERTY, DEFAULT_LOCATION);
        String[] parts = value.split(",");
        if (parts.length == 2) {
            try {
                return new BDLocation(Double.parseDouble(parts[0].trim()),
                        Double.parseDouble(parts[1].trim()));
            } catch (NumberFormatException e) {
                // fall through to the default
            }
        }
        return new BDLocation(DEFAULT_LATITUDE, DEFAULT_LONGITUDE);
    }
}
