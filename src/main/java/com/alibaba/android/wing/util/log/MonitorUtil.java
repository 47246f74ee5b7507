/*
 * Formats timing lines and writes them at info level under the WingMonitor tag, keeping the
 * previous call's time in shared static state.
 */
package com.alibaba.android.wing.util.log;

import android.os.SystemClock;
import android.util.Log;

/**
 * Writes monitor lines that time the page pipeline. Each line carries the uptime in ms and the
 * time since the previous monitor line, then the message and, when given, the URL it concerns.
 * Callers log only when {@code WingConstants.allowMonitor} is on.
 */
public class MonitorUtil {
    private static final String TAG = "WingMonitor";

    private static long lastTime = -1;

    public static synchronized void log(String... msgs) {
        long now = SystemClock.uptimeMillis();
        // The first call in the process reports +0ms.
        long delta = lastTime < 0 ? 0 : now - lastTime;
        lastTime = now;
        StringBuilder sb = new StringBuilder();
        sb.append('[').append(now).append("ms +").append(delta).append("ms] ");
        if (msgs.length > 0) {
            sb.append(msgs[0]);
        }
        for (int i = 1; i < msgs.length; i++) {
            sb.append(" [").append(msgs[i]).append(']');
        }
        Log.i(TAG, sb.toString());
    }
}
