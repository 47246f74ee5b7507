/*
 * Loads a product's plugin apk. The constructor builds a dex class loader at once, while resources
 * load lazily on the first getMixContext call and are then cached. getMixContext wraps a host
 * context so that code run with it finds the plugin's classes and, when the apk has them, its
 * resources and assets.
 */
package com.alibaba.android.wing.product.hybrid;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.alibaba.android.wing.util.log.WingLOG;

import dalvik.system.DexClassLoader;

import java.io.File;

/**
 * The native plugin of a product ({@code native/android.apk}): its classes, and its resources
 * when the apk has them.
 */
public class WingPluginNativeModel {
    private static final String TAG = "WingPluginNativeModel";

    private final File apkFile;
    private final ClassLoader classLoader;
    private Resources resources;

    /**
     * @param apkFile the plugin apk, copied out of the product package
     * @param parent  the class loader the plugin's classes delegate to
     */
    public WingPluginNativeModel(File apkFile, ClassLoader parent) {
        this.apkFile = apkFile;
        // Optimized dex output goes to the apk's own directory, which must be writable. No native
        // library path is given, and classes are looked up in the parent first.
        this.classLoader = new DexClassLoader(apkFile.getAbsolutePath(),
                apkFile.getParentFile().getAbsolutePath(), null, parent);
    }

    /**
     * Returns a context like {@code context} whose class loader, and resources if the plugin has
     * any, are the plugin's.
     */
    public Context getMixContext(Context context) {
        // Resources are resolved once here and shared by the whole wrapper. When loading failed,
        // the wrapper falls back to the host's resources and assets.
        final Resources pluginResources = getResources(context);
        return new ContextWrapper(context) {
            @Override
            public ClassLoader getClassLoader() {
                return classLoader;
            }

            @Override
            public Resources getResources() {
                return pluginResources == null ? super.getResources() : pluginResources;
            }

            @Override
            public AssetManager getAssets() {
                return pluginResources == null ? super.getAssets() : pluginResources.getAssets();
            }
        };
    }

    private synchronized Resources getResources(Context context) {
        // Synchronized together with the null check, so concurrent first calls load only once. A
        // failed load leaves null, and the next call tries again.
        if (resources == null) {
            String path = apkFile.getAbsolutePath();
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(path, 0);
            if (info != null && info.applicationInfo != null) {
                // getResourcesForApplication reads from the source dirs, which archive info does
                // not point at the file, so both are set to the apk path.
                info.applicationInfo.sourceDir = path;
                info.applicationInfo.publicSourceDir = path;
                try {
                    resources = pm.getResourcesForApplication(info.applicationInfo);
                } catch (PackageManager.NameNotFoundException e) {
                    WingLOG.e(TAG, "Load resources of " + path + " fail!", e);
                }
            }
        }
        return resources;
    }
}
