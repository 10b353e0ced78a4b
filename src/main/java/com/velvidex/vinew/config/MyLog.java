/*
 * Routes log output through one place so that debug, info and console output appear only in builds
 * where BuildConfig.DEBUG is true, while e() always logs.
 */
package com.velvidex.vinew.config;

import android.util.Log;

import com.velvidex.vinew.BuildConfig;

/**
 * 日志输出，调试版才打印
 */
public class MyLog {

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			// String.valueOf turns a null message into the text "null".
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void syso(String msg) {
		if (BuildConfig.DEBUG) {
			System.out.println(msg);
		}
	}
}
