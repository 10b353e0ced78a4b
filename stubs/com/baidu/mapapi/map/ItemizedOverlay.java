// Stand-in for Baidu's map SDK, which no registry serves: only the members this app calls.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * A layer of markers. A tap on a marker goes to onTap(index) (the topmost, i.e. last added, marker
 * wins); a tap elsewhere goes to onTap(point, mapView).
 */
public class ItemizedOverlay extends Overlay {
    private final Drawable mDefaultMarker;
    private final List<OverlayItem> mItems = new ArrayList<OverlayItem>();

    /**
     * @param defaultMarker marker of the items that have none of their own
     * @param mapView the map this layer will be added to
     */
    public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        mDefaultMarker = defaultMarker;
    }

    public void addItem(OverlayItem item) {
        mItems.add(item);
    }

    public OverlayItem getItem(int index) {
        return mItems.get(index);
    }

    /**
     * @return a copy of the items, in the order they were added
     */
    public List<OverlayItem> getAllItem() {
        return new ArrayList<OverlayItem>(mItems);
    }

    /**
     * Removes every item.
     *
     * @return true; removing cannot fail
     */
    public boolean removeAll() {
        mItems.clear();
        return true;
    }

    /**
     * A tap on the marker of item index.
     *
     * @return true when handled
     */
    public boolean onTap(int index) {
        return false;
    }

    /**
     * A tap on the map that hit none of this layer's markers.
     *
     * @return true when handled
     */
    public boolean onTap(GeoPoint pt, MapView mapView) {
        return false;
    }

    @Override
    boolean onMapTap(MapView mapView, int x, int y, GeoPoint pt) {
        for (int i = mItems.size() - 1; i >= 0; i--) {
            OverlayItem item = mItems.get(i);
            Drawable marker = item.getMarker() != null ? item.getMarker() : mDefaultMarker;
            if (hitsMarker(mapView, item.getPoint(), marker, true, x, y)) {
                return onTap(i);
            }
        }
        return onTap(pt, mapView);
    }
}
