/*
 * Runs a countdown on the main thread by reposting one Runnable through a Handler. start records
 * the end time on the elapsedRealtime clock and posts the Runnable. Each run either calls onFinish
 * once the end time has passed, or calls onTick and schedules itself again. mCancelled is shared
 * by start, cancel and the Runnable.
 */
package com.velvidex.utility;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * 倒计时器（基于 android.os.Handler）：start 后马上、之后每隔 countDownInterval 在主线程回调 onTick，
 * 带剩余时间和已过时间的百分比；时间到时回调一次 onFinish。cancel 之后不再回调。
 */
public abstract class AdvancedCountdownTimer {

	/** 总时长（毫秒） */
	private final long mMillisInFuture;
	/** 回调间隔（毫秒） */
	private final long mCountdownInterval;
	/** 结束时刻（SystemClock.elapsedRealtime） */
	private long mStopTimeInFuture;
	/**
	 * Starts true, so the Runnable does nothing until start has run.
	 */
	private boolean mCancelled = true;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final Runnable mTickRunnable = new Runnable() {
		@Override
		public void run() {
			if (mCancelled) {
				return;
			}
			long left = mStopTimeInFuture - SystemClock.elapsedRealtime();
			if (left <= 0) {
				mCancelled = true;
				onFinish();
				return;
			}
			long tickStart = SystemClock.elapsedRealtime();
			onTick(left, getPercent(left));
			if (mCancelled) {
				// onTick 里调用了 cancel
				return;
			}
			// 扣除 onTick 本身耗费的时间，最后一次等到正好结束
			long delay = Math.min(left, mCountdownInterval)
					- (SystemClock.elapsedRealtime() - tickStart);
			// Example: with a 1000 ms interval, 2500 ms left and an onTick taking 30 ms, the next
			// run comes after 970 ms. With 400 ms left, the delay shrinks to 400 minus the onTick
			// time, so the next run lands on the end time and calls onFinish.
			mHandler.postDelayed(this, Math.max(0, delay));
		}
	};

	/**
	 * @param millisInFuture 总时长（毫秒）
	 * @param countDownInterval onTick 的间隔（毫秒）
	 */
	public AdvancedCountdownTimer(long millisInFuture, long countDownInterval) {
		mMillisInFuture = millisInFuture;
		mCountdownInterval = countDownInterval;
	}

	/**
	 * 开始（或重新开始）倒计时。第一次 onTick 在主线程的下一个消息里回调；
	 * 总时长不大于 0 时则改为回调 onFinish。
	 */
	public final void start() {
		mHandler.removeCallbacks(mTickRunnable);
		mCancelled = false;
		mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
		mHandler.post(mTickRunnable);
	}

	/**
	 * 取消倒计时，之后不再回调 onTick 和 onFinish。
	 */
	public final void cancel() {
		mCancelled = true;
		mHandler.removeCallbacks(mTickRunnable);
	}

	/**
	 * 已过时间占总时长的百分比（0-100）。
	 */
	private int getPercent(long millisUntilFinished) {
		if (mMillisInFuture <= 0) {
			return 100;
		}
		// Example: a total of 10000 ms with 2500 ms left gives 7500 * 100 / 10000 = 75.
		return (int) ((mMillisInFuture - millisUntilFinished) * 100 / mMillisInFuture);
	}

	/**
	 * 等间隔回调（主线程）。
	 * 
	 * @param millisUntilFinished 剩余时间（毫秒）
	 * @param percent 已过时间占总时长的百分比（0-100）
	 */
	public abstract void onTick(long millisUntilFinished, int percent);

	/**
	 * 时间到时回调一次（主线程）。
	 */
	public abstract void onFinish();
}
