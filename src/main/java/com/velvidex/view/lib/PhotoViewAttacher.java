/*
 * Drives an ImageView's image matrix from touch gestures. onTouch feeds every event to a scale
 * detector for pinch and to a gesture detector for drag, single tap and double tap. Each handler
 * changes only the supplementary matrix and then calls checkAndDisplayMatrix. That method clamps
 * the supplementary matrix against the view edges and pushes the base matrix followed by the
 * supplementary one to the view. The base matrix is rebuilt only in update(), which also discards
 * the user's zoom and pan; it stays identity until update() is first called.
 */
package com.velvidex.view.lib;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

/**
 * 给 ImageView 加上缩放手势：双指捏合缩放，双击在 1 倍、1.75 倍、3 倍之间切换，放大后单指拖动平移，
 * 单击回调 OnViewTapListener。图片用 Matrix 绘制：基础矩阵按 ScaleType 把图片放进视图，
 * 附加矩阵记录用户的缩放和平移。图片或视图大小变化时要调用 update()。
 */
public class PhotoViewAttacher implements View.OnTouchListener {

	/** 单击视图（包括图片以外的空白处）时回调，x、y 为视图内的坐标 */
	public interface OnViewTapListener {
		void onViewTap(View view, float x, float y);
	}

	/**
	 * Bounds for the user scale, on top of the base fit; pinch is clamped to MIN..MAX, and double
	 * tap cycles through all three values.
	 */
	private static final float MIN_SCALE = 1f;
	private static final float MID_SCALE = 1.75f;
	private static final float MAX_SCALE = 3f;
	/**
	 * Length of the double-tap zoom animation in milliseconds.
	 */
	private static final long ZOOM_DURATION = 200;

	private final ImageView mImageView;
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleDetector;
	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	/**
	 * Reused to hold the base and supplementary product, so no Matrix is allocated per frame.
	 */
	private final Matrix mDrawMatrix = new Matrix();
	private final RectF mRect = new RectF();
	/**
	 * Scratch array that getScale reads matrix values into.
	 */
	private final float[] mValues = new float[9];

	private ScaleType mScaleType = ScaleType.FIT_CENTER;
	private OnViewTapListener mViewTapListener;

	public PhotoViewAttacher(ImageView imageView) {
		mImageView = imageView;
		// The view must use the MATRIX scale type for setImageMatrix to take effect.
		imageView.setScaleType(ScaleType.MATRIX);
		// This replaces any touch listener already set on the view.
		imageView.setOnTouchListener(this);

		mScaleDetector = new ScaleGestureDetector(imageView.getContext(),
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float scale = getScale();
						// The new absolute scale is clamped, then turned into the relative factor
						// that postScale needs. Example: at 2.8 a pinch factor of 1.2 gives 3.36,
						// which is clamped to 3, so the factor is 3 / 2.8 ≈ 1.07.
						float target = Math.max(MIN_SCALE,
								Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
						float factor = target / scale;
						// A current scale of zero would make the factor NaN or infinite; in that
						// case the event is left unhandled.
						if (Float.isNaN(factor) || Float.isInfinite(factor)) {
							return false;
						}
						// Scaling about the pinch focus keeps that point of the image under the
						// fingers.
						mSuppMatrix.postScale(factor, factor, detector.getFocusX(),
								detector.getFocusY());
						checkAndDisplayMatrix();
						return true;
					}
				});
		// 双击由 GestureDetector 处理，不要缩放检测器的双击拖动缩放
		mScaleDetector.setQuickScaleEnabled(false);

		mGestureDetector = new GestureDetector(imageView.getContext(),
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDown(MotionEvent e) {
						// GestureDetector delivers the scroll and tap events that follow only when
						// down returns true.
						return true;
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						// distanceX/Y are the previous position minus the current one, so negating
						// them moves the image with the finger; the bounds check afterwards takes
						// back any pan that would leave a gap.
						mSuppMatrix.postTranslate(-distanceX, -distanceY);
						checkAndDisplayMatrix();
						return true;
					}

					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						// A tap is confirmed only when no second tap follows, so a double tap
						// never also fires this listener.
						if (mViewTapListener != null) {
							mViewTapListener.onViewTap(mImageView, e.getX(), e.getY());
						}
						return true;
					}

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						float scale = getScale();
						float target;
						// Example: at 1.0 or 1.5 the target is 1.75, at 1.75 or 2.5 it is 3, and
						// at 3 it goes back to 1.
						if (scale < MID_SCALE) {
							target = MID_SCALE;
						} else if (scale < MAX_SCALE) {
							target = MAX_SCALE;
						} else {
							target = MIN_SCALE;
						}
						// Each frame forces the interpolated scale, so a pinch made during the
						// animation is overridden.
						postOnAnimation(new AnimatedZoom(scale, target, e.getX(), e.getY()));
						return true;
					}
				});
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		mScaleDetector.onTouchEvent(ev);
		mGestureDetector.onTouchEvent(ev);
		// Every event is consumed, so the view's own click handling never runs; taps reach the app
		// only through OnViewTapListener.
		return true;
	}

	public void setOnViewTapListener(OnViewTapListener listener) {
		mViewTapListener = listener;
	}

	/** 基础摆放方式；不接受 MATRIX，因为矩阵由这里管理 */
	public void setScaleType(ScaleType scaleType) {
		if (scaleType == ScaleType.MATRIX) {
			throw new IllegalArgumentException("MATRIX is not supported");
		}
		// Only a real change rebuilds the matrices, because update() also drops the user's zoom
		// and pan.
		if (scaleType != mScaleType) {
			mScaleType = scaleType;
			update();
		}
	}

	public ScaleType getScaleType() {
		return mScaleType;
	}

	/** 按当前图片、视图大小和 ScaleType 重算基础矩阵，并取消用户的缩放和平移 */
	public void update() {
		mBaseMatrix.reset();
		mSuppMatrix.reset();
		Drawable d = mImageView.getDrawable();
		float vw = getContentWidth();
		float vh = getContentHeight();
		// With no drawable, or no measured size, both matrices stay identity and the image is
		// drawn untransformed.
		if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0
				&& d.getIntrinsicHeight() > 0) {
			float dw = d.getIntrinsicWidth();
			float dh = d.getIntrinsicHeight();
			float scale;
			switch (mScaleType) {
			case CENTER:
				// CENTER keeps the intrinsic size and only centres; for example, a 200-wide image
				// in a 100-wide view is shifted by -50.
				mBaseMatrix.postTranslate((vw - dw) / 2f, (vh - dh) / 2f);
				break;
			case CENTER_CROP:
				// The larger ratio makes both sides cover the view: 400x200 into 100x100 gives
				// max(0.25, 0.5) = 0.5, so the image becomes 200x100 and is shifted by x -50, y 0.
				scale = Math.max(vw / dw, vh / dh);
				mBaseMatrix.postScale(scale, scale);
				mBaseMatrix.postTranslate((vw - dw * scale) / 2f, (vh - dh * scale) / 2f);
				break;
			case CENTER_INSIDE:
				// Like FIT_CENTER, but capped at 1 so small images are never enlarged.
				scale = Math.min(1f, Math.min(vw / dw, vh / dh));
				mBaseMatrix.postScale(scale, scale);
				mBaseMatrix.postTranslate((vw - dw * scale) / 2f, (vh - dh * scale) / 2f);
				break;
			default:
				// The FIT_* types, and any type not listed, map the whole drawable rect onto the
				// content rect through Matrix.ScaleToFit.
				mBaseMatrix.setRectToRect(new RectF(0, 0, dw, dh), new RectF(0, 0, vw, vh),
						toScaleToFit(mScaleType));
				break;
			}
		}
		checkAndDisplayMatrix();
	}

	private static Matrix.ScaleToFit toScaleToFit(ScaleType scaleType) {
		switch (scaleType) {
		case FIT_START:
			return Matrix.ScaleToFit.START;
		case FIT_END:
			return Matrix.ScaleToFit.END;
		case FIT_XY:
			return Matrix.ScaleToFit.FILL;
		default:
			return Matrix.ScaleToFit.CENTER;
		}
	}

	/** 用户附加的缩放倍数，1 为原始大小 */
	private float getScale() {
		// Only MSCALE_X of the supplementary matrix is read; it receives just scale and translate,
		// so this value is the user zoom alone.
		mSuppMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	private int getContentWidth() {
		return mImageView.getWidth() - mImageView.getPaddingLeft()
				- mImageView.getPaddingRight();
	}

	private int getContentHeight() {
		return mImageView.getHeight() - mImageView.getPaddingTop()
				- mImageView.getPaddingBottom();
	}

	private Matrix getDrawMatrix() {
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		return mDrawMatrix;
	}

	private void checkAndDisplayMatrix() {
		// Bounds are fixed before the matrix is shown, so an out-of-range pan or zoom is never
		// drawn.
		checkMatrixBounds();
		mImageView.setImageMatrix(getDrawMatrix());
	}

	/** 图片比视图小的方向按 ScaleType 对齐，比视图大的方向不让边缘离开视图边框 */
	private void checkMatrixBounds() {
		Drawable d = mImageView.getDrawable();
		if (d == null) {
			return;
		}
		// Maps the drawable's own rect through the full matrix to find where it lands in the view.
		mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		getDrawMatrix().mapRect(mRect);
		float dx = fixTranslation(mRect.left, mRect.right, getContentWidth());
		float dy = fixTranslation(mRect.top, mRect.bottom, getContentHeight());
		// The correction goes into the supplementary matrix, leaving the base fit untouched.
		mSuppMatrix.postTranslate(dx, dy);
	}

	private float fixTranslation(float start, float end, int viewSize) {
		float size = end - start;
		// An image no larger than the view is aligned to the start, the end or the centre.
		// Example: view 100, image 60 starting at 10 gives (100-60)/2-10 = 10, which moves it to
		// 20..80.
		if (size <= viewSize) {
			switch (mScaleType) {
			case FIT_START:
				return -start;
			case FIT_END:
				return viewSize - end;
			default:
				return (viewSize - size) / 2f - start;
			}
		}
		// A larger image may not show a gap: view 100 with an image from 20 to 220 gets -20, and
		// one from -150 to 50 gets +50.
		if (start > 0) {
			return -start;
		}
		if (end < viewSize) {
			return viewSize - end;
		}
		return 0;
	}

	private void postOnAnimation(Runnable runnable) {
		// From API 16 the runnable goes through SDK16; older versions approximate one frame with a
		// 16 ms delay.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			SDK16.postOnAnimation(mImageView, runnable);
		} else {
			mImageView.postDelayed(runnable, 16);
		}
	}

	/** 双击缩放的动画：每帧以双击点为中心缩放到当前应有的倍数 */
	private class AnimatedZoom implements Runnable {
		private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();
		/**
		 * Fixed when the double tap creates the animation.
		 */
		private final long mStartTime = SystemClock.uptimeMillis();
		private final float mFrom;
		private final float mTo;
		private final float mFocusX;
		private final float mFocusY;

		AnimatedZoom(float from, float to, float focusX, float focusY) {
			mFrom = from;
			mTo = to;
			mFocusX = focusX;
			mFocusY = focusY;
		}

		@Override
		public void run() {
			// t is the elapsed fraction, capped at 1. At 100 of 200 ms it is 0.5, which the
			// accelerate-decelerate curve maps to 0.5, so a zoom from 1 to 1.75 gives 1.375.
			float t = Math.min(1f, (SystemClock.uptimeMillis() - mStartTime)
					/ (float) ZOOM_DURATION);
			float scale = mFrom + (mTo - mFrom) * mInterpolator.getInterpolation(t);
			// Dividing by the current scale turns the absolute target into a relative step, so
			// every frame lands exactly on the interpolated scale.
			float factor = scale / getScale();
			mSuppMatrix.postScale(factor, factor, mFocusX, mFocusY);
			checkAndDisplayMatrix();
			// The last frame runs with t = 1, lands on mTo and stops rescheduling.
			if (t < 1f) {
				postOnAnimation(this);
			}
		}
	}
}
