/*
 * Resolves the app's cache directory through the context from Setting.getContext();
 * getExternalCacheDir returns null when external storage is unavailable, which selects the
 * internal fallback.
 */
package com.alibaba.android.wing.util;

import android.content.Context;

import java.io.File;

/**
 * Storage locations on the device.
 */
public class WingSetting {

    /** The app's cache directory on external storage, or the internal one when none is mounted. */
    public static File getSDCacheDirectory() {
        Context context = Setting.getContext();
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }
}
