// Stand-in for Baidu's map SDK, which no registry serves: only the members this app calls.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * One marker of an ItemizedOverlay: a point, its title and snippet, and an optional marker of its
 * own (without one the overlay's default marker is used).
 */
public class OverlayItem {
    private final GeoPoint mPoint;
    private final String mTitle;
    private final String mSnippet;
    private Drawable mMarker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
        mTitle = title;
        mSnippet = snippet;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    public void setMarker(Drawable marker) {
        mMarker = marker;
    }

    Drawable getMarker() {
        return mMarker;
    }
}
