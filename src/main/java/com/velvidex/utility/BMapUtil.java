/*
 * Renders a View off-screen into a Bitmap. The view is measured with specs from measureSpec, laid
 * out at its measured size, and drawn onto a canvas backed by a new ARGB_8888 bitmap.
 */
package com.velvidex.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

/**
 * 地图相关工具：把View画成Bitmap，供地图弹出泡泡（PopupOverlay）显示
 */
public class BMapUtil
{
    /**
     * Measures and lays out the view at its own size, then draws it into a new bitmap, so the
     * view need not be attached to a window (the popup layouts are inflated but never shown).
     * A width or height given in px by the view's layout params is kept; otherwise the view takes
     * the size of its content.
     *
     * @return the picture of the view, or null when the view has no size
     */
    public static Bitmap getBitmapFromView(View view)
    {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        view.measure(measureSpec(lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.width),
                measureSpec(lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height));
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        if (width <= 0 || height <= 0)
        {
            // Bitmap.createBitmap rejects a zero width or height, so an empty view yields null
            // instead.
            return null;
        }
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int measureSpec(int size)
    {
        // Only a positive pixel size becomes EXACTLY. Zero, MATCH_PARENT and WRAP_CONTENT are all
        // zero or negative, so they become UNSPECIFIED and the view measures to its content.
        if (size > 0)
        {
            return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
        }
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }
}
