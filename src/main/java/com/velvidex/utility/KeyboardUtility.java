/*
 * Hides an activity's soft keyboard by asking InputMethodManager to hide input for one of its
 * window tokens.
 */
package com.velvidex.utility;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 软键盘工具。
 */
public class KeyboardUtility {

	/**
	 * 收起 activity 窗口上的软键盘（没有打开时什么也不做）。
	 */
	public static void closeKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null) {
			return;
		}
		View focus = activity.getCurrentFocus();
		// With no focused view, the decor view's token is used. A null token means the window is
		// not attached yet, and nothing is done.
		IBinder token = focus != null ? focus.getWindowToken() : activity
				.getWindow().getDecorView().getWindowToken();
		if (token != null) {
			imm.hideSoftInputFromWindow(token, 0);
		}
	}
}
