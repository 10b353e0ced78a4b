/*
 * Draws a row of page markers, circles or bars, with the marker at mCursor in the cursor colour
 * and style and the rest in the default ones. Sizes come from attributes or constants and are
 * multiplied by PhoneDisplayAdapter scale factors when the view is built. setCursor and setTotal
 * request a redraw, while the shape and style setters only take effect at the next draw. Circles
 * are centred horizontally, bars are laid out from the left edge, and after a change of total the
 * measured width is reset to the width of the bar row.
 */
package com.velvidex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.velvidex.vinew.R;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;

/**
 * 页面指示标
 */
public class PageIndicator extends View {

	private int mCursorColor;
	private int mDefaultColor;
	private float mRadius;
	private float mCursorWidth;
	private float mCursorHeight;
	private float mPadding;

	private Paint mPaint;
	private IndicatorShape mShape;

	/**
	 * Total at the last width update; starting at 0, the first draw with a positive total triggers
	 * the update.
	 */
	private int mOldTotal = 0;

	private Paint.Style mDefaultStyle = Paint.Style.FILL;
	private float mDefaultStrokeWidth = 5;

	private Paint.Style mCursorStyle = Paint.Style.FILL;
	private float mCursorStrokeWidth = 5;

	public enum IndicatorShape {

		ShapeCircle(0), ShapeRect(1);

		public final int value;

		private IndicatorShape(int value) {
			this.value = value;
		}

		/**
		 * Linear scan over the constants; a value that matches none, such as 2, gives null.
		 */
		public static IndicatorShape fromValue(int value) {
			for (IndicatorShape e : IndicatorShape.values()) {
				if (e.value == value) {
					return e;
				}
			}
			return null;
		}
	}

	private static final int DEFAULT_CURSOR_COLOR = Color.argb(255, 255, 204, 51);
	private static final int DEFAULT_COLOR = Color.argb(255, 255, 255, 255);
	/**
	 * Unscaled sizes, multiplied by the scale factors in the constructors.
	 */
	private static final int DEFAULT_CURSOR_RADIUS = 6;
	private static final int DEFAULT_RADUIS_ADN_PADDING = 4;
	private static final int DEFAULT_CURSOR_WIDTH = 8;
	private static final int DEFAULT_CURSOR_HEIGHT = 4;

	/**
	 * Index of the highlighted marker; it is not range-checked, so a value outside 0..mTotal - 1
	 * highlights none.
	 */
	private int mCursor;
	private int mTotal;

	/**
	 * This constructor leaves mTotal at 0, so nothing is drawn until setTotal is called.
	 */
	public PageIndicator(Context context) {
		super(context);
		mCursorColor = DEFAULT_CURSOR_COLOR;
		mDefaultColor = DEFAULT_COLOR;
		mShape = IndicatorShape.ShapeCircle;

		// Sizes are scaled through PhoneDisplayAdapter; radius, widths and padding by the width
		// value, heights and strokes by the height value.
		mRadius = PhoneDisplayAdapter.getScaleWidth() * DEFAULT_CURSOR_RADIUS;
		mCursorWidth = PhoneDisplayAdapter.getScaleWidth()
				* DEFAULT_CURSOR_WIDTH;
		mCursorHeight = PhoneDisplayAdapter.getScaleHeight()
				* DEFAULT_CURSOR_HEIGHT;
		mPadding = PhoneDisplayAdapter.getScaleWidth()
				* DEFAULT_RADUIS_ADN_PADDING;

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
	}

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
		mPaint.setAntiAlias(true);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.PageIndicator);

		mCursorColor = a.getColor(R.styleable.PageIndicator_cursorColor, DEFAULT_CURSOR_COLOR);
		mDefaultColor = a.getColor(R.styleable.PageIndicator_defaultColor, DEFAULT_COLOR);

		// Without the attribute the indicator shows one page.
		mTotal = a.getInteger(R.styleable.PageIndicator_pageTotal, 1);

		mShape = IndicatorShape.fromValue(a.getInteger(R.styleable.PageIndicator_indicatorShape, 0));
		// getDimension already returns pixels, and these are scaled again; the defaults are raw
		// numbers that get only the scaling.
		mRadius = a.getDimension(R.styleable.PageIndicator_raduis, DEFAULT_CURSOR_RADIUS)
				* PhoneDisplayAdapter.getScaleWidth();
		mCursorWidth = a.getDimension(R.styleable.PageIndicator_cursorWidth, DEFAULT_CURSOR_WIDTH)
				* PhoneDisplayAdapter.getScaleWidth();
		mCursorHeight = a.getDimension(R.styleable.PageIndicator_cursorHeight, DEFAULT_CURSOR_HEIGHT)
				* PhoneDisplayAdapter.getScaleHeight();
		mPadding = a.getDimension(R.styleable.PageIndicator_pagePadding, DEFAULT_RADUIS_ADN_PADDING)
				* PhoneDisplayAdapter.getScaleWidth();
		a.recycle();
	}

	/**
	 * 获取当前Cursor
	 * 
	 * @return
	 */
	public int getCursor() {
		return mCursor;
	}

	/**
	 * 设置当前Cursor
	 * 
	 * @param cursor
	 */
	public void setCursor(int cursor) {
		this.mCursor = cursor;
		// postInvalidate may be called from any thread; the redraw itself happens on the UI
		// thread.
		postInvalidate();
	}

	/**
	 * 设置总数
	 * 
	 * @param total
	 */
	public void setTotal(int total) {
		this.mTotal = total;
		postInvalidate();
	}

	/**
	 * 设置图形
	 * 
	 * @param shape
	 */
	public void setShape(IndicatorShape shape) {
		// No redraw is requested; the new shape appears on the next draw.
		mShape = shape;
	}

	/**
	 * 设置默认样式
	 * 
	 * @param style
	 * @param stroke
	 */
	public void setDefaultStyle(Paint.Style style, float stroke) {
		mDefaultStyle = style;
		// Stroke widths are scaled by the height factor, like the bar height.
		mDefaultStrokeWidth = PhoneDisplayAdapter.getScaleHeight() * stroke;
	}

	/**
	 * 设置Cursor样式
	 * 
	 * @param style
	 * @param stroke
	 */
	public void setCursorStyle(Paint.Style style, float stroke) {
		mCursorStyle = style;
		mCursorStrokeWidth = PhoneDisplayAdapter.getScaleHeight() * stroke;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int currentColor = 0;
		super.onDraw(canvas);

		// Each circle takes a slot of its diameter plus padding, and start centres all slots in
		// the view. With width 200, radius 6 and padding 4, slots are 16 px; for 5 pages start =
		// (200 - 80) / 2 = 60, and circle i is centred at 60 + 16 * (i + 0.5), from 68 to 132.
		float newPadding = mRadius * 2 + mPadding;
		float start = (getWidth() - mTotal * newPadding) / 2;

		float rectPadding = mCursorWidth + mPadding;
		for (int index = 0; index < mTotal; ++index) {
			if (index == mCursor) {
				currentColor = mCursorColor;
			} else {
				currentColor = mDefaultColor;
			}

			// Style
			mPaint.setStyle((index == mCursor) ? mCursorStyle : mDefaultStyle);
			// The stroke width is set only for STROKE; for other styles the paint keeps whatever
			// width it last had.
			if (mPaint.getStyle() == Paint.Style.STROKE) {
				mPaint.setStrokeWidth((index == mCursor) ? mCursorStrokeWidth
						: mDefaultStrokeWidth);
			}

			mPaint.setColor(currentColor);
			switch (mShape) {
			case ShapeCircle:
				float radius;
				// A stroke is centred on the outline, so the radius shrinks by half the stroke to
				// keep the outer edge at mRadius; radius 6 with stroke 2 gives 5.
				if (mPaint.getStyle() == Paint.Style.STROKE) {
					radius = (index == mCursor) ? (mRadius - mCursorStrokeWidth / 2)
							: (mRadius - mDefaultStrokeWidth / 2);
				} else {
					radius = mRadius;
				}
				canvas.drawCircle(newPadding * (index + 1) - newPadding / 2
						+ start, getHeight() / 2, radius, mPaint);
				break;
			case ShapeRect:
				// Bars start at x 0 and are not centred: with cursor width 8 and padding 4, bar i
				// spans 12i to 12i + 8, and each bar is mCursorHeight tall, centred vertically.
				canvas.drawRect(rectPadding * index, (getHeight() - mCursorHeight) / 2,
						rectPadding * (index + 1) - mPadding,
						(getHeight() - mCursorHeight) / 2 + mCursorHeight,
						mPaint);
				break;
			default:
				break;
			}
		}

		// The width is set to fit the bar row exactly, 5 bars with a 12 px step giving 60 - 4 =
		// 56, and the height is kept; this runs only when the total has changed since the last
		// update.
		if (mOldTotal != mTotal) {
			setMeasuredDimension((int) (rectPadding * mTotal - mPadding),
					getHeight());
			mOldTotal = mTotal;
		}
	}

}
