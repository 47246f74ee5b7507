/*
 * Returns the ANDROID_ID secure setting, read through the given context's content resolver,
 * without caching or formatting.
 */
package com.alibaba.android.wing.util.phone;

import android.content.Context;
import android.provider.Settings;

/**
 * Device information.
 */
public class PhoneInfo {

    /** The device's Android ID. */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
