// Stand-in for Baidu's map SDK, which no registry serves: only the members this app calls.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Moves and zooms a MapView and turns its tap handling on or off.
 */
public class MapController {
    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    /**
     * Whether taps on the map reach its overlays.
     */
    public void enableClick(boolean enable) {
        mMapView.mClickEnabled = enable;
    }

    public void setZoom(float zoomLevel) {
        mMapView.mZoom = zoomLevel;
        mMapView.refresh();
    }

    /**
     * Centres the map on point at once (the stand-in does not animate).
     */
    public void animateTo(GeoPoint point) {
        mMapView.mCenter = point;
        mMapView.refresh();
    }
}
