/*
 * Gallery subclass that moves one item per fling or per timer tick. Flings become left or right
 * key presses, so each swipe moves exactly one item whatever its speed. setAutoSwitch starts a
 * java.util.Timer whose task posts CHANGE_BANNER to mHandler, and the handler calls changeItem,
 * which steps right and, from the last item, flings back across the list.
 */
package com.velvidex.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

import java.util.Timer;
import java.util.TimerTask;

public class GalleryView extends Gallery {

	private int mSize = 0;

	private static final int CHANGE_BANNER = 1;

	public GalleryView(Context context) {
		super(context);
		setStaticTransformationsEnabled(true);
	}

	public GalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	public GalleryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setStaticTransformationsEnabled(true);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		int kEvent;
		// A finger moving rightwards (e2 right of e1) maps to DPAD_LEFT, the previous item; if
		// either event is null the fling counts as rightward.
		if (isScrollingLeft(e1, e2)) {
			kEvent = KeyEvent.KEYCODE_DPAD_LEFT;
		} else {
			kEvent = KeyEvent.KEYCODE_DPAD_RIGHT;
		}
		onKeyDown(kEvent, null);
		return true;
	}

	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
		return e1 != null && e2 != null && e2.getX() > e1.getX();
	}

	/**
	 * 改变Item
	 */
	public void changeItem() {
		if (getAdapter() != null) {
			mSize = getAdapter().getCount();
			// With one item there is nothing to rotate, and nothing happens. An empty adapter
			// (mSize 0) fails the next test and still gets a right key press.
			if (mSize != 1) {
				if (mSize != 0
						&& this.getSelectedItemPosition() == mSize - 1) {

					// Calling Gallery's own onFling skips the key-press conversion above; a
					// positive horizontal velocity moves Gallery toward earlier items, with a
					// speed that grows with width and position, e.g. width 480 at position 4 gives
					// 3840.
					super.onFling(
							null,
							null,
							getWidth() * this.getSelectedItemPosition() * 2,
							0.0f);
				} else {
					// 将滚动事件变成按下左右按键
					onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
				}
			}
		}
	}

	private Timer mTimer;

	/**
	 * 自动轮播
	 * 
	 * @param isAuto
	 * @param start
	 * @param time
	 */
	public void setAutoSwitch(boolean isAuto, long start, long time) {
		if (isAuto) {
			// A negative start or a non-positive period makes the call do nothing, and any running
			// timer keeps going.
			if (start >= 0 && time > 0) {
				// A TimerTask can be scheduled only once, so each timer gets a fresh one that does
				// mTask's work; an earlier timer is stopped first.
				if (mTimer != null) {
					mTimer.cancel();
				}
				mTimer = new Timer();
				mTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						mTask.run();
					}
				}, start, time);
			}
		} else {
			if (mTimer != null) {
				mTimer.cancel();
			}
		}
	}

	private TimerTask mTask = new TimerTask() {

		@Override
		public void run() {
			mHandler.sendEmptyMessage(CHANGE_BANNER);
		}
	};

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the view, so
	 * changeItem runs there and not on the Timer's own thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHANGE_BANNER:
				changeItem();
				break;
			}
		}
	};
}
