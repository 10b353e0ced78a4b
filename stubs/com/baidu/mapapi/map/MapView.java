// Stand-in for Baidu's map SDK, which no registry serves: only the members this app calls.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * The map. It draws no map tiles; it keeps a centre, a zoom level and its overlays, shows the
 * popups of its PopupOverlays as child views, and hands a tap to the overlays, topmost (last in
 * getOverlays()) first, until one handles it. Map points are placed on the view by the Web
 * Mercator projection, 256 * 2^zoom px around the world, with the centre in the middle of the view.
 */
public class MapView extends FrameLayout {
    private final MapController mController = new MapController(this);
    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    /** Popups now shown on this map. */
    private final List<PopupOverlay> mPopups = new ArrayList<PopupOverlay>();
    GeoPoint mCenter = new GeoPoint(0, 0);
    float mZoom = 12f;
    boolean mClickEnabled = true;
    private boolean mBuiltInZoomControls;
    private float mDownX;
    private float mDownY;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MapController getController() {
        return mController;
    }

    /**
     * The live list of layers; add to or remove from it directly, then call refresh().
     */
    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    /**
     * Whether zoom buttons are wanted (the stand-in draws none either way; the flag is only kept).
     */
    public void setBuiltInZoomControls(boolean on) {
        mBuiltInZoomControls = on;
    }

    /**
     * Puts the shown popups back over their points (after a move or zoom) and redraws.
     */
    public void refresh() {
        for (PopupOverlay popup : mPopups) {
            popup.place();
        }
        invalidate();
    }

    /**
     * Nothing to do: the stand-in has no rendering or network work to pause.
     */
    public void onPause() {
    }

    /**
     * Nothing to do: see onPause.
     */
    public void onResume() {
    }

    /**
     * Hides every popup and drops every overlay.
     */
    public void destroy() {
        for (PopupOverlay popup : new ArrayList<PopupOverlay>(mPopups)) {
            popup.hidePop();
        }
        mOverlays.clear();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The centre moved on screen, so the popups must follow.
        refresh();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getX() - mDownX) <= slop && Math.abs(event.getY() - mDownY) <= slop) {
                    dispatchMapTap((int) event.getX(), (int) event.getY());
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Hands a tap at view pixel (x, y) to the overlays, topmost first, until one handles it.
     * Nothing happens while clicks are disabled by MapController.enableClick(false).
     */
    private void dispatchMapTap(int x, int y) {
        if (!mClickEnabled) {
            return;
        }
        GeoPoint pt = fromPixels(x, y);
        List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i).onMapTap(this, x, y, pt)) {
                return;
            }
        }
    }

    /** Where point lies on this view, in px. */
    Point toPixels(GeoPoint point) {
        double world = worldSize();
        double x = (mercatorX(point) - mercatorX(mCenter)) * world + getWidth() / 2.0;
        double y = (mercatorY(point) - mercatorY(mCenter)) * world + getHeight() / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    /** The map point under view pixel (x, y). */
    GeoPoint fromPixels(int x, int y) {
        double world = worldSize();
        double mx = mercatorX(mCenter) + (x - getWidth() / 2.0) / world;
        double my = mercatorY(mCenter) + (y - getHeight() / 2.0) / world;
        double lon = mx * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        return new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
    }

    void addPopup(PopupOverlay popup) {
        mPopups.add(popup);
    }

    void removePopup(PopupOverlay popup) {
        mPopups.remove(popup);
    }

    private double worldSize() {
        return 256.0 * Math.pow(2, mZoom);
    }

    /** Longitude as a fraction of the world's width, 0 at -180 degrees. */
    private static double mercatorX(GeoPoint p) {
        return (p.getLongitudeE6() / 1E6 + 180.0) / 360.0;
    }

    /** Mercator y as a fraction of the world's height, 0 at the top. */
    private static double mercatorY(GeoPoint p) {
        double lat = Math.toRadians(p.getLatitudeE6() / 1E6);
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
    }
}
