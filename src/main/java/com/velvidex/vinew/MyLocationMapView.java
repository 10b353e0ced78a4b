/*
 * A map view that hides the shared "my location" popup as soon as a finger first touches the map.
 * The popup comes from the static pop field, which another screen sets; the three constructors
 * only pass through to MapView, so the view can be built in code or from XML.
 */
package com.velvidex.vinew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.PopupOverlay;

/**
 * 地图View：触摸地图时隐藏“我的位置”泡泡
 */
public class MyLocationMapView extends MapView {
    /**
     * The "my location" popup, set by the activity that shows it. It is static, so it outlives
     * that activity unless reset.
     */
    public static PopupOverlay pop = null;

    public MyLocationMapView(Context context) {
        super(context);
    }

    public MyLocationMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyLocationMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Hidden when a touch starts; a tap on the location marker shows it again when the touch
        // ends, since the map passes taps to its overlays then.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && pop != null) {
            pop.hidePop();
        }
        // The event always goes on to MapView, so hiding the popup never stops the map from
        // panning or zooming.
        return super.onTouchEvent(event);
    }
}
