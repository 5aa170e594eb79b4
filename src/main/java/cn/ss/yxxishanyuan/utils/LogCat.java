/*
 * Writes error-level lines to Logcat, under the fixed tag LogCat or under a tag the caller
 * supplies; e(Object) turns null into "null".
 */
package cn.ss.yxxishanyuan.utils;

import android.util.Log;

/**
 * 日志工具：输出到 Logcat
 */
public class LogCat {
    private static final String TAG = "LogCat";

    public static void e(Object msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
