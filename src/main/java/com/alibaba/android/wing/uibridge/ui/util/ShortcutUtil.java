/*
 * Declares one operation that makes a shortcut for a URL, plus a name constant.
 */
package com.alibaba.android.wing.uibridge.ui.util;

import android.content.Context;

public interface ShortcutUtil {

    public static final String API = "shortcutUtil";

    public void createShortCut(Context context, String url);
}
