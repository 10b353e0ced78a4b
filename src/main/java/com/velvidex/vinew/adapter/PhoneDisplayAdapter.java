/*
 * Scales inflated views from a fixed 720 by 1280 pixel design to the current screen. init stores
 * the screen-to-design ratios in static fields that start at 1, so layouts inflated before init
 * come out unscaled. Each computeLayout overload inflates a layout and hands the root to scale,
 * which walks the whole view tree and resizes sizes, margins, padding and text in place.
 */
package com.velvidex.vinew.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 屏幕适配：布局按 720x1280 的设计稿以像素书写，inflate 之后按当前屏幕的宽高比例缩放。
 * getScaleWidth 与 getScaleHeight 返回的是宽、高的缩放系数。
 */
public class PhoneDisplayAdapter {

	private static final float DESIGN_WIDTH = 720f;
	private static final float DESIGN_HEIGHT = 1280f;

	private static float mScaleWidth = 1f;
	private static float mScaleHeight = 1f;

	public static void init(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Example: a 1080 by 1920 screen gives 1.5 for both factors, while a 480 by 800 screen
		// gives about 0.667 and 0.625.
		mScaleWidth = dm.widthPixels / DESIGN_WIDTH;
		mScaleHeight = dm.heightPixels / DESIGN_HEIGHT;
	}

	public static float getScaleWidth() {
		return mScaleWidth;
	}

	public static float getScaleHeight() {
		return mScaleHeight;
	}

	public static View computeLayout(Context context, int layoutId) {
		return computeLayout(context, LayoutInflater.from(context), layoutId);
	}

	public static View computeLayout(Context context, LayoutInflater inflater, int layoutId) {
		// Inflating with a null parent leaves the root without layout params, so scale skips the
		// root's size and margins and adjusts only its padding and text.
		return scale(inflater.inflate(layoutId, null));
	}

	public static View computeLayout(Context context, ViewGroup parent, int layoutId) {
		return scale(LayoutInflater.from(context).inflate(layoutId, parent, false));
	}

	private static View scale(View view) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp != null) {
			// Only positive pixel sizes are scaled; MATCH_PARENT (-1) and WRAP_CONTENT (-2) stay
			// as they are. Example: 200 px at factor 1.5 becomes 300.
			if (lp.width > 0) {
				lp.width = (int) (lp.width * mScaleWidth);
			}
			if (lp.height > 0) {
				lp.height = (int) (lp.height * mScaleWidth);
			}
			if (lp instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
				mlp.setMargins((int) (mlp.leftMargin * mScaleWidth), (int) (mlp.topMargin * mScaleHeight),
						(int) (mlp.rightMargin * mScaleWidth), (int) (mlp.bottomMargin * mScaleHeight));
			}
		}
		view.setPadding((int) (view.getPaddingLeft() * mScaleWidth), (int) (view.getPaddingTop() * mScaleHeight),
				(int) (view.getPaddingRight() * mScaleWidth), (int) (view.getPaddingBottom() * mScaleHeight));
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * mScaleWidth);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				scale(group.getChildAt(i));
			}
		}
		return view;
	}
}
