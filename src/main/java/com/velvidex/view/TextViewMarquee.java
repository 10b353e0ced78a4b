/*
 * Single-line text view whose marquee keeps running without real focus: it always reports itself
 * focused, and it passes only focus gains, for both the view and its window, on to TextView.
 */
package com.velvidex.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 跑马灯文本：单行显示，文字超出宽度时一直滚动，不需要先获得焦点。
 * TextView 只在 isFocused() 或 isSelected() 时滚动跑马灯，这里让 isFocused() 恒为 true，
 * 并且不把失去焦点的通知传给父类，免得跑马灯停下来。
 */
public class TextViewMarquee extends TextView {

	public TextViewMarquee(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// -1 repeats the marquee without limit.
		setMarqueeRepeatLimit(-1);
	}

	@Override
	public boolean isFocused() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		// 失去焦点时父类会停掉跑马灯，所以只传递获得焦点
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Handled like onFocusChanged: only a gain reaches TextView, and a loss of window focus is
		// dropped.
		if (hasWindowFocus) {
			super.onWindowFocusChanged(hasWindowFocus);
		}
	}
}
