/*
 * Builds the page intent once and hands it to the launcher according to the API level: a pinned
 * shortcut through ShortcutManager on Android 8 and later, otherwise the older install broadcast.
 */
package com.alibaba.android.wing.uibridge.ui.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;

import com.alibaba.android.wing.util.WingConstants;

/**
 * Adds a home-screen shortcut, labelled with the app's name, that opens a page URL in the app.
 */
public class ShortcutUtilImpl implements ShortcutUtil {

    @Override
    public void createShortCut(Context context, String url) {
        // setPackage keeps the action inside this app; the page URL goes in the extra named URL.
        Intent page = new Intent(WingConstants.ACTION_WEBVIEW).setPackage(context.getPackageName()).putExtra("URL", url);
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The URL is the shortcut id, so the same URL always maps to the same id.
            // requestPinShortcut asks the user and gets no callback here.
            ShortcutInfo shortcut = new ShortcutInfo.Builder(context, url).setShortLabel(label).setIntent(page).build();
            context.getSystemService(ShortcutManager.class).requestPinShortcut(shortcut, null);
        } else {
            // Launchers before Android 8 take shortcuts as this broadcast (permission INSTALL_SHORTCUT).
            context.sendBroadcast(new Intent("com.android.launcher.action.INSTALL_SHORTCUT")
                    .putExtra(Intent.EXTRA_SHORTCUT_INTENT, page).putExtra(Intent.EXTRA_SHORTCUT_NAME, label));
        }
    }
}
