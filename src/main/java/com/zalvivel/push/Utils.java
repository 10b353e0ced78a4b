/*
 * Stores the push bind flag under one key in the app's default SharedPreferences.
 */
package com.zalvivel.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 百度云推送工具类：记录是否已绑定推送
 */
public class Utils {
    /**
     * Key of the bind flag in the app's default SharedPreferences.
     */
    private static final String KEY_BIND_FLAG = "bind_flag";

    /**
     * Stores whether the device is bound to the push service. The flag survives restarts.
     */
    public static void setBind(Context context, boolean flag) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_BIND_FLAG, flag);
        // commit writes before returning, so the flag is stored once setBind ends; its boolean
        // result is not read here.
        editor.commit();
    }
}
