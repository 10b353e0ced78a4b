// Stand-in for Baidu's map SDK, which no registry serves: only the members this app calls.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * A bubble over a map point, made of bitmaps side by side. It is shown as a row of ImageViews
 * inside the MapView, its bottom centre yOffset px above the point; a click on the i-th bitmap
 * calls the listener's onClickedPopup(i). One bubble at a time: showing again replaces it.
 */
public class PopupOverlay {
    private final MapView mMapView;
    private final PopupClickListener mListener;
    private LinearLayout mView;
    private GeoPoint mPoint;
    private int mYOffset;
    private int mWidth;
    private int mHeight;

    public PopupOverlay(MapView mapView, PopupClickListener listener) {
        mMapView = mapView;
        mListener = listener;
    }

    public void showPopup(Bitmap bitmap, GeoPoint point, int yOffset) {
        showPopup(new Bitmap[] { bitmap }, point, yOffset);
    }

    /**
     * Shows bitmaps left to right over point. A null bitmap takes no space but keeps its index.
     */
    public void showPopup(Bitmap[] bitmaps, GeoPoint point, int yOffset) {
        hidePop();
        mPoint = point;
        mYOffset = yOffset;
        mWidth = 0;
        mHeight = 0;
        mView = new LinearLayout(mMapView.getContext());
        mView.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < bitmaps.length; i++) {
            final int index = i;
            ImageView image = new ImageView(mMapView.getContext());
            image.setImageBitmap(bitmaps[i]);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onClickedPopup(index);
                    }
                }
            });
            mView.addView(image);
            if (bitmaps[i] != null) {
                mWidth += bitmaps[i].getWidth();
                mHeight = Math.max(mHeight, bitmaps[i].getHeight());
            }
        }
        mMapView.addView(mView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        mMapView.addPopup(this);
        place();
    }

    /**
     * Removes the bubble, if shown.
     */
    public void hidePop() {
        if (mView != null) {
            mMapView.removeView(mView);
            mMapView.removePopup(this);
            mView = null;
        }
    }

    /** Puts the shown bubble over its point for the map's current centre and zoom. */
    void place() {
        if (mView == null) {
            return;
        }
        // Moved by translation rather than margins, so a bubble near an edge keeps its size.
        Point p = mMapView.toPixels(mPoint);
        mView.setTranslationX(p.x - mWidth / 2);
        mView.setTranslationY(p.y - mYOffset - mHeight);
    }
}
