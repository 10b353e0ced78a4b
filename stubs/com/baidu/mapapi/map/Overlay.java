// Stand-in for Baidu's map SDK, which no registry serves: only the members this app calls.
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * A layer of a MapView. Nothing is drawn; a layer only answers taps that the MapView hands on.
 */
public abstract class Overlay {
    /** Side in px of the tap area of a point that has no marker drawable. */
    static final int DEFAULT_MARKER_SIZE = 48;

    /**
     * Called by the MapView for a tap at view pixel (x, y), which lies at map point pt.
     *
     * @return true when this layer handled the tap, so lower layers don't get it
     */
    boolean onMapTap(MapView mapView, int x, int y, GeoPoint pt) {
        return false;
    }

    /**
     * Whether (x, y) falls on the marker for point. A pin marker stands on the point (the point is
     * the middle of its bottom edge); a dot marker is centred on it.
     */
    static boolean hitsMarker(MapView mapView, GeoPoint point, Drawable marker, boolean pin,
            int x, int y) {
        Point p = mapView.toPixels(point);
        int w = marker != null && marker.getIntrinsicWidth() > 0
                ? marker.getIntrinsicWidth() : DEFAULT_MARKER_SIZE;
        int h = marker != null && marker.getIntrinsicHeight() > 0
                ? marker.getIntrinsicHeight() : DEFAULT_MARKER_SIZE;
        int top = pin ? p.y - h : p.y - h / 2;
        return x >= p.x - w / 2 && x <= p.x + w / 2 && y >= top && y <= top + h;
    }
}
