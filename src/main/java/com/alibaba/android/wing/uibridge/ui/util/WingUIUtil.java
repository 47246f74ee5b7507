/*
 * Opens a URL in the app's web-view screen by firing an implicit intent that carries the URL as
 * the "URL" extra, with a size check before the start.
 */
package com.alibaba.android.wing.uibridge.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alibaba.android.wing.util.IntentUtil;
import com.alibaba.android.wing.util.WingConstants;

public class WingUIUtil {

    public static void handlerUrl(final Context context, final String jumpUrl) {
        Intent intent = new Intent(WingConstants.ACTION_WEBVIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("URL", jumpUrl);

        // Starting an activity from a non-Activity context needs a new task; a null context also
        // lands here, because instanceof is false for null.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The size check runs before the null-context test, so an intent over 500000 bytes throws
        // even when nothing would be started.
        int size = IntentUtil.getExtrasSize(intent);
        if (size > 500000) {
            throw new IntentUtil.IntentTooLongException("New Activity [" + jumpUrl + "] has illegal intent size " + size);
        }
        
        if (context != null) {
            context.startActivity(intent);
        }
    }
}
