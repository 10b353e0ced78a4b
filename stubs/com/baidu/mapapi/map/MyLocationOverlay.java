// Stand-in for Baidu's map SDK, which no registry serves: only the members this app calls.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * The layer showing the user's position. A tap on the position goes to dispatchTap(); before
 * setData there is no position to tap.
 */
public class MyLocationOverlay extends Overlay {
    private LocationData mData;
    private Drawable mMarker;
    private boolean mCompassEnabled;

    /**
     * @param mapView the map this layer will be added to
     */
    public MyLocationOverlay(MapView mapView) {
    }

    /**
     * Keeps the given object itself, so later changes to its fields move the position.
     */
    public void setData(LocationData data) {
        mData = data;
    }

    public void setMarker(Drawable marker) {
        mMarker = marker;
    }

    /**
     * Turns on the heading indicator (the stand-in draws none; the flag is only kept).
     */
    public void enableCompass() {
        mCompassEnabled = true;
    }

    /**
     * A tap on the user's position.
     *
     * @return true when handled
     */
    protected boolean dispatchTap() {
        return false;
    }

    @Override
    boolean onMapTap(MapView mapView, int x, int y, GeoPoint pt) {
        if (mData == null) {
            return false;
        }
        GeoPoint position = new GeoPoint((int) (mData.latitude * 1E6), (int) (mData.longitude * 1E6));
        return hitsMarker(mapView, position, mMarker, false, x, y) && dispatchTap();
    }
}
