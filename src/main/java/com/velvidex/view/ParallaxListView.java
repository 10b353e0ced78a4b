/*
 * Stretches a header ImageView by rewriting its layout-params height in onTouchEvent while the
 * list is at its top. When the finger lifts, it animates the header back to the height recorded by
 * setViewsBounds. Scroll direction is worked out separately in onScrollChanged by comparing the
 * first visible row with the previous call. setParallaxImageView must come before setViewsBounds,
 * and stretching stays off until a laid-out height has been recorded.
 */
package com.velvidex.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * 带视差头图的 ListView：列表在顶部时继续下拉，头图（setParallaxImageView）被拉高，
 * 最多到 setViewsBounds 给出的倍数，松手后弹回原高度。
 * 列表滚动时通过 OnScrollDirectionListener 报告滚动方向。
 */
public class ParallaxListView extends ListView {

	/** UP：内容向上移动（往后面的行看）；DOWN：内容向下移动（回到前面的行） */
	public enum ScrollDirection {
		UP, DOWN
	}

	public interface OnScrollDirectionListener {
		void onScrollDirection(ScrollDirection scrollDirection);
	}

	private static final long RESTORE_DURATION = 300;

	private ImageView mImageView;
	/** 头图的原始高度，setViewsBounds 之前为 -1，此时不拉伸 */
	private int mImageViewHeight = -1;
	private int mMaxHeight = -1;
	private OnScrollDirectionListener mScrollDirectionListener;
	private ValueAnimator mRestoreAnimator;

	private float mLastY;
	private int mLastFirstPosition;
	private int mLastFirstTop;

	public ParallaxListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setParallaxImageView(ImageView imageView) {
		mImageView = imageView;
	}

	public void setOnScrollDirectionListener(OnScrollDirectionListener listener) {
		mScrollDirectionListener = listener;
	}

	/**
	 * 记下头图当前高度作为原始高度（要在头图布局完成后调用），拉伸上限为原始高度乘以 zoomRatio。
	 */
	public void setViewsBounds(double zoomRatio) {
		if (mImageView == null) {
			return;
		}
		// 再次调用时头图可能正被拉伸，所以原始高度只记一次
		if (mImageViewHeight <= 0) {
			mImageViewHeight = mImageView.getHeight();
		}
		if (mImageViewHeight > 0) {
			// Example: a 300 px header with zoomRatio 2 gives mMaxHeight 600.
			mMaxHeight = (int) (mImageViewHeight * zoomRatio);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getY();
			// A new touch stops a running restore, so the finger takes over from the current
			// height.
			if (mRestoreAnimator != null) {
				mRestoreAnimator.cancel();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - mLastY;
			mLastY = ev.getY();
			if (mImageView != null && mMaxHeight > 0) {
				int height = getImageHeight();
				// Example: a 40 px downward move adds 20 px, capped at mMaxHeight. An upward move
				// shrinks the header by the full distance, but not below the recorded height.
				if (dy > 0 && isAtTop() && height < mMaxHeight) {
					// 下拉时阻尼一半
					setImageHeight(Math.min(mMaxHeight, height + Math.round(dy / 2)));
				} else if (dy < 0 && height > mImageViewHeight) {
					setImageHeight(Math.max(mImageViewHeight, height + Math.round(dy)));
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			restoreImageHeight();
			break;
		default:
			break;
		}
		// The event is always passed on, so the list still scrolls and flings while the header
		// stretches.
		return super.onTouchEvent(ev);
	}

	private boolean isAtTop() {
		View first = getChildAt(0);
		// Row 0 must be showing with its top not above the top padding.
		return getFirstVisiblePosition() == 0 && first != null
				&& first.getTop() >= getPaddingTop();
	}

	private int getImageHeight() {
		ViewGroup.LayoutParams lp = mImageView.getLayoutParams();
		// An exact layout height is the current stretched height. MATCH_PARENT and WRAP_CONTENT
		// are negative, so the laid-out height is used for them.
		return lp != null && lp.height >= 0 ? lp.height : mImageView.getHeight();
	}

	private void setImageHeight(int height) {
		ViewGroup.LayoutParams lp = mImageView.getLayoutParams();
		// Without layout params there is nothing to rewrite, so the change is dropped.
		if (lp == null) {
			return;
		}
		lp.height = height;
		mImageView.requestLayout();
	}

	private void restoreImageHeight() {
		if (mImageView == null || mImageViewHeight <= 0
				|| getImageHeight() <= mImageViewHeight) {
			return;
		}
		mRestoreAnimator = ValueAnimator.ofInt(getImageHeight(), mImageViewHeight);
		mRestoreAnimator.setDuration(RESTORE_DURATION);
		mRestoreAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setImageHeight((Integer) animation.getAnimatedValue());
			}
		});
		mRestoreAnimator.start();
	}

	/**
	 * AbsListView 每次滚动后都会调用这里（参数无意义），用第一个可见行的位置和上边缘判断方向。
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		View first = getChildAt(0);
		if (first == null) {
			return;
		}
		int position = getFirstVisiblePosition();
		int top = first.getTop();
		ScrollDirection direction = null;
		// Example: with the same first row, a top moving from -10 to -30 means the content moved
		// up, so the direction is UP; a larger first position is also UP. An equal position and
		// top report nothing.
		if (position > mLastFirstPosition
				|| (position == mLastFirstPosition && top < mLastFirstTop)) {
			direction = ScrollDirection.UP;
		} else if (position < mLastFirstPosition
				|| (position == mLastFirstPosition && top > mLastFirstTop)) {
			direction = ScrollDirection.DOWN;
		}
		// Both start at 0, so the first call compares against row 0 sitting at the top.
		mLastFirstPosition = position;
		mLastFirstTop = top;
		if (direction != null && mScrollDirectionListener != null) {
			mScrollDirectionListener.onScrollDirection(direction);
		}
	}
}
