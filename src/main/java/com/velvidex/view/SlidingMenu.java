/*
 * Creates its own two children, a menu FrameLayout underneath and a content FrameLayout on top,
 * and opens the menu by translating the content sideways by mOffset. Code-driven moves go through
 * slideTo, which either sets the offset at once or runs mScroller; computeScroll applies the
 * scroller's steps. onInterceptTouchEvent decides when to take a gesture away from the children,
 * and onTouchEvent drags the content and settles it open or closed on release. drawChild adds the
 * edge shadow and the fade over the menu.
 */
package com.velvidex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.velvidex.vinew.R;
import com.velvidex.vinew.adapter.PhoneDisplayAdapter;

/**
 * 侧滑菜单容器：菜单视图在下层，内容视图在上层。打开菜单时内容视图滑向一侧，露出菜单；
 * 菜单打开时点击或拖回露出的内容即关闭。可以在 XML 中用 R.styleable.SlidingMenu 的属性配置，
 * 也可以用代码设置。
 */
public class SlidingMenu extends ViewGroup {

	/** 菜单在左侧，内容向右滑开 */
	public static final int LEFT = 0;
	/** 菜单在右侧，内容向左滑开 */
	public static final int RIGHT = 1;

	/** 菜单关闭时只能从内容的边缘拖出菜单 */
	public static final int TOUCHMODE_MARGIN = 0;
	/** 菜单关闭时在内容的任意位置横向拖动都能拖出菜单 */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** 菜单关闭时不能拖出菜单，只能用代码打开 */
	public static final int TOUCHMODE_NONE = 2;

	/**
	 * Width in dp of the edge strip used by TOUCHMODE_MARGIN; at density 2 it is 96 px.
	 */
	private static final int MARGIN_DP = 48;
	private static final int SLIDE_DURATION = 250;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private final Scroller mScroller;
	private final int mTouchSlop;
	private final int mMarginWidth;
	private final Paint mFadePaint = new Paint();

	private int mMode = LEFT;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mBehindOffset;
	/** 菜单的固定宽度，小于 0 时菜单宽度为容器宽度减去 mBehindOffset */
	private int mBehindWidth = -1;
	private Drawable mShadowDrawable;
	private int mShadowWidth;
	private boolean mFadeEnabled = true;
	private float mFadeDegree;

	/** 内容视图当前滑开的距离，0 为关闭，菜单宽度为完全打开 */
	private int mOffset;
	private boolean mMenuShowing;

	private float mDownX;
	private float mDownY;
	private float mDragStartX;
	private int mDragStartOffset;
	private boolean mTracking;
	private boolean mDragging;

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		// The menu stays INVISIBLE while the content covers it, so it is not drawn. setOffset
		// shows it once the offset is above 0.
		mBehind.setVisibility(View.INVISIBLE);
		mScroller = new Scroller(context, new DecelerateInterpolator());
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMarginWidth = (int) (MARGIN_DP * getResources().getDisplayMetrics().density);

		// behindWidth is read after behindOffset. If it is 0 or more, it alone sets the menu width
		// in onMeasure.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingMenu);
		mMode = a.getInt(R.styleable.SlidingMenu_mode, LEFT);
		int above = a.getResourceId(R.styleable.SlidingMenu_viewAbove, 0);
		if (above != 0) {
			setContent(above);
		}
		int behind = a.getResourceId(R.styleable.SlidingMenu_viewBehind, 0);
		if (behind != 0) {
			setMenu(behind);
		}
		mBehindOffset = a.getDimensionPixelSize(R.styleable.SlidingMenu_behindOffset, 0);
		mBehindWidth = a.getDimensionPixelSize(R.styleable.SlidingMenu_behindWidth, -1);
		setTouchModeAbove(a.getInt(R.styleable.SlidingMenu_touchModeAbove, TOUCHMODE_MARGIN));
		int shadow = a.getResourceId(R.styleable.SlidingMenu_shadowDrawable, 0);
		if (shadow != 0) {
			mShadowDrawable = getResources().getDrawable(shadow);
		}
		mShadowWidth = a.getDimensionPixelSize(R.styleable.SlidingMenu_shadowWidth, 0);
		mFadeEnabled = a.getBoolean(R.styleable.SlidingMenu_fadeEnabled, true);
		setFadeDegree(a.getFloat(R.styleable.SlidingMenu_fadeDegree, 0.33f));
		a.recycle();
	}

	/** 用布局文件替换内容视图（上层） */
	public void setContent(int layoutResId) {
		mAbove.removeAllViews();
		mAbove.addView(PhoneDisplayAdapter.computeLayout(getContext(), mAbove, layoutResId));
	}

	/** 用布局文件替换菜单视图（下层） */
	public void setMenu(int layoutResId) {
		mBehind.removeAllViews();
		mBehind.addView(PhoneDisplayAdapter.computeLayout(getContext(), mBehind, layoutResId));
	}

	/** 取值 TOUCHMODE_MARGIN、TOUCHMODE_FULLSCREEN 或 TOUCHMODE_NONE */
	public void setTouchModeAbove(int touchMode) {
		if (touchMode != TOUCHMODE_MARGIN && touchMode != TOUCHMODE_FULLSCREEN
				&& touchMode != TOUCHMODE_NONE) {
			throw new IllegalArgumentException("touchMode must be TOUCHMODE_MARGIN, "
					+ "TOUCHMODE_FULLSCREEN or TOUCHMODE_NONE");
		}
		mTouchModeAbove = touchMode;
	}

	/** 菜单打开时内容视图边缘阴影的宽度 */
	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	/** 菜单完全打开时内容视图仍露出的宽度 */
	public void setBehindOffsetRes(int resId) {
		mBehindOffset = getResources().getDimensionPixelSize(resId);
		// Clearing the fixed width lets the new offset decide the menu width.
		mBehindWidth = -1;
		requestLayout();
	}

	/** 菜单刚开始露出时蒙在菜单上的黑色的最大不透明度，0 到 1 */
	public void setFadeDegree(float degree) {
		if (degree < 0 || degree > 1) {
			throw new IllegalArgumentException("fade degree must be between 0 and 1");
		}
		mFadeDegree = degree;
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	/** 打开菜单；animate 为 false 时立即到位 */
	public void showMenu(boolean animate) {
		mMenuShowing = true;
		// Before the first measure this width is 0, so the offset stays 0; onLayout later opens
		// the menu because mMenuShowing is set.
		slideTo(mBehind.getMeasuredWidth(), animate);
	}

	/** 关闭菜单，内容视图滑回原位 */
	public void showContent() {
		mMenuShowing = false;
		slideTo(0, true);
	}

	private void slideTo(int offset, boolean animate) {
		// Stopping a running scroll first lets a new call start from the current offset rather
		// than finish the old slide.
		mScroller.forceFinished(true);
		if (!animate || getWidth() == 0) {
			// 还没布局时由 onLayout 按 mMenuShowing 摆放
			setOffset(offset);
			return;
		}
		// startScroll takes a distance, so the slide runs from the current offset to the target in
		// either direction.
		mScroller.startScroll(mOffset, 0, offset - mOffset, 0, SLIDE_DURATION);
		postInvalidateOnAnimation();
	}

	private void setOffset(int offset) {
		mOffset = offset;
		// In LEFT mode the content moves right by the offset; in RIGHT mode it moves left.
		mAbove.setTranslationX(mMode == LEFT ? offset : -offset);
		mBehind.setVisibility(offset > 0 ? View.VISIBLE : View.INVISIBLE);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (!mScroller.isFinished() && mScroller.computeScrollOffset()) {
			setOffset(mScroller.getCurrX());
			// computeScroll runs during drawing, and each step asks for another frame until the
			// scroller ends.
			postInvalidateOnAnimation();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		// Example: width 1080 and behindOffset 200 with no fixed width give an 880 px menu. The
		// result is kept between 0 and the container width.
		int menuWidth = mBehindWidth >= 0 ? mBehindWidth : width - mBehindOffset;
		menuWidth = Math.max(0, Math.min(width, menuWidth));
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		mAbove.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		mBehind.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY), heightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		int menuWidth = mBehind.getMeasuredWidth();
		mAbove.layout(0, 0, width, height);
		if (mMode == LEFT) {
			mBehind.layout(0, 0, menuWidth, height);
		} else {
			mBehind.layout(width - menuWidth, 0, width, height);
		}
		// The offset is re-synced to fully open or closed only when no slide or drag is running,
		// so a size change while open keeps the menu fully open.
		if (mScroller.isFinished() && !mDragging) {
			setOffset(mMenuShowing ? menuWidth : 0);
		}
	}

	/** x 是否落在内容视图露出的部分上 */
	private boolean isOnContent(float x) {
		// Example: in LEFT mode with offset 880, x from 880 upward lies on the visible strip of
		// content.
		return mMode == LEFT ? x >= mOffset : x <= getWidth() - mOffset;
	}

	private boolean canStartDrag(float x) {
		if (mMenuShowing) {
			return isOnContent(x);
		}
		switch (mTouchModeAbove) {
		case TOUCHMODE_FULLSCREEN:
			return true;
		case TOUCHMODE_MARGIN:
			// In RIGHT mode the strip lies along the right edge.
			return mMode == LEFT ? x <= mMarginWidth : x >= getWidth() - mMarginWidth;
		default:
			return false;
		}
	}

	private void onDown(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		mDragging = false;
		mTracking = canStartDrag(mDownX);
	}

	/** 横向移动超过 touch slop 且比纵向大时开始拖动 */
	private void checkStartDrag(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		// Requiring horizontal movement to exceed vertical movement leaves vertical scrolling to
		// the children.
		if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
			mDragging = true;
			// The drag is measured from here rather than from the down point, so the content does
			// not jump by the slop distance.
			mDragStartX = ev.getX();
			mDragStartOffset = mOffset;
			mScroller.forceFinished(true);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			onDown(ev);
			// 菜单打开时，落在内容上的触摸都由容器处理（点击关闭或拖回）
			return mMenuShowing && isOnContent(mDownX);
		case MotionEvent.ACTION_MOVE:
			if (mTracking && !mDragging) {
				checkStartDrag(ev);
			}
			// Returning true takes the gesture from the children; they receive ACTION_CANCEL, and
			// the rest of the gesture reaches onTouchEvent.
			return mDragging;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			onDown(ev);
			// Returning false for a down that cannot start a drag means the rest of that gesture
			// is not delivered here.
			return mTracking;
		case MotionEvent.ACTION_MOVE:
			if (!mTracking) {
				return false;
			}
			if (!mDragging) {
				checkStartDrag(ev);
			}
			if (mDragging) {
				float dx = ev.getX() - mDragStartX;
				// Example: in RIGHT mode, offset 0 and a 100 px move to the left give dx -100 and
				// an offset of 100. The result is clamped between 0 and the menu width.
				int offset = mDragStartOffset + (int) (mMode == LEFT ? dx : -dx);
				setOffset(Math.max(0, Math.min(mBehind.getWidth(), offset)));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				// 拖过一半就打开，否则关闭
				if (mOffset > mBehind.getWidth() / 2) {
					// Example: with an 880 px menu, an offset above 440 opens fully, and 440 or
					// less closes.
					showMenu(true);
				} else {
					showContent();
				}
			} else if (mTracking && mMenuShowing
					&& ev.getActionMasked() == MotionEvent.ACTION_UP) {
				// A plain tap on the content while the menu is open closes it; a cancelled gesture
				// leaves it open.
				showContent();
			}
			mTracking = false;
			return true;
		default:
			return mTracking;
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// The shadow is drawn before the content, so it shows only beside the content's edge, over
		// the menu.
		if (child == mAbove && mOffset > 0 && mShadowDrawable != null && mShadowWidth > 0) {
			int edge = mMode == LEFT ? mOffset : getWidth() - mOffset;
			if (mMode == LEFT) {
				mShadowDrawable.setBounds(edge - mShadowWidth, 0, edge, getHeight());
			} else {
				mShadowDrawable.setBounds(edge, 0, edge + mShadowWidth, getHeight());
			}
			mShadowDrawable.draw(canvas);
		}
		boolean more = super.drawChild(canvas, child, drawingTime);
		if (child == mBehind && mOffset > 0 && mFadeEnabled && mFadeDegree > 0) {
			// 菜单露出越少越暗，完全打开时不再蒙黑
			int menuWidth = mBehind.getWidth();
			float open = menuWidth == 0 ? 1 : (float) mOffset / menuWidth;
			// Example: fade degree 0.33 with the menu half open gives 255 * 0.33 * 0.5, truncated
			// to 42. The rectangle is drawn after the menu and before the content, so it dims only
			// the menu.
			int alpha = (int) (255 * mFadeDegree * (1 - Math.min(1, open)));
			if (alpha > 0) {
				mFadePaint.setColor(Color.argb(alpha, 0, 0, 0));
				canvas.drawRect(mBehind.getLeft(), mBehind.getTop(), mBehind.getRight(),
						mBehind.getBottom(), mFadePaint);
			}
		}
		return more;
	}
}
