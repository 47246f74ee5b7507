/*
 * Static holder through which the rest of the runtime reaches the application context, its private
 * file directory, the current Activity and the product manager, so none of these needs to be
 * passed around.
 */
package com.alibaba.android.wing.core;

import android.app.Activity;
import android.content.Context;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.product.ProductManager;
import com.alibaba.android.wing.util.Setting;

import java.io.File;

/**
 * Process-wide entry points of the wing runtime. The host sets {@link #applicationContext} before
 * anything else runs.
 */
public class WingContainer {

    public static final String WING_CORE_VERSION = "1.0";

    /** Application context, set by the host's start Activity before {@code Setting.init}. */
    public static Context applicationContext;

    /**
     * Private directory for the runtime's files (installed product packs, the UC pack, the init
     * marker). It is not the system cache dir, since installed packs must not be dropped by it.
     */
    public static File getCacheDirectory() {
        // getDir creates the directory when it is missing. Calling this before applicationContext
        // is set throws NullPointerException.
        return applicationContext.getDir("wing_cache", Context.MODE_PRIVATE);
    }

    /** The current host Activity, or null. */
    public static Activity getActivity() {
        return Setting.getActivity();
    }

    public static ProductManager getProductManager() {
        return BeanFactory.productManager;
    }
}
