/*
 * Forwards each level to android.util.Log under the caller's tag, without filtering; callers use
 * isLoggable to skip building costly messages.
 */
package com.alibaba.android.wing.util.log;

import android.util.Log;

import com.alibaba.android.wing.util.WingConstants;

/**
 * The framework's log facade over {@link android.util.Log}.
 */
public class WingLOG {
    /**
     * Only isLoggable uses this tag; the logging methods write under the tag they are given.
     */
    private static final String TAG = "Wing";

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /**
     * Whether messages of the given {@link Log} level should be written: always in debug mode,
     * otherwise as the system log configuration says for the framework tag.
     */
    public static boolean isLoggable(int level) {
        // Outside debug mode Android's default threshold is INFO, so isLoggable(Log.DEBUG) is
        // false and isLoggable(Log.INFO) is true unless the tag's log property changes it.
        return WingConstants.isDebug || Log.isLoggable(TAG, level);
    }
}
