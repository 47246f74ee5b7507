/*
 * Answers the "device" bridge call with a map of platform, Android release, app package id and
 * version, Wing client version, and the hybrid layout's size in density-independent units. Package
 * name and version are read once at class load from WingContainer.applicationContext, which must
 * already be set when the class is first used.
 */
package com.alibaba.android.wing.jsbridge.nativeapi;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;

import com.alibaba.android.wing.core.WingContainer;
import com.alibaba.android.wing.jsbridge.JSBridgeContext;
import com.alibaba.android.wing.jsbridge.JSBridgeWebViewContext;
import com.alibaba.android.wing.jsbridge.JSNativeInterface;
import com.alibaba.android.wing.jsbridge.JSNativeResult;
import com.alibaba.android.wing.util.Setting;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取设备信息
 * 
 */
public class DeviceHandler implements JSNativeInterface {
    private final static String packageName = WingContainer.applicationContext
            .getPackageName();
    /**
     * Stays null if the package lookup fails, and that null is then reported as the app version.
     */
    private final static String versionName;

    static {
        String v = null;
        try {
            PackageManager pm = WingContainer.applicationContext
                    .getPackageManager();
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            v = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        versionName = v;
    }

    @Override
    public JSNativeResult handler(JSBridgeContext ctx, String... params) {

        JSNativeResult jr = new JSNativeResult();
        jr.setSuccess(true);
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("platform", "Android");
        data.put("version", Build.VERSION.RELEASE);
        data.put("wingconcat", false);

        Map<String, Object> sm = new HashMap<String, Object>();
        View wv = ((JSBridgeWebViewContext) ctx).getWebView().getWingContext()
                .getWingHybridLayoutView();
        float density = Setting.getScreenDensity();

        // Pixel size divided by density gives dp: a 1080 px wide view at density 3.0 reports
        // 360.0. A view that has not been laid out yet reports 0.
        sm.put("width", wv.getWidth() / density);
        sm.put("height", wv.getHeight() / density);

        data.put("screen", sm);

        Map<String, Object> am = new HashMap<String, Object>();
        am.put("id", packageName);
        am.put("version", versionName);
        am.put("wingVersion", Setting.WING_CLIENT_VERSION);
        data.put("app", am);

        jr.data = data;
        return jr;
    }

    @Override
    public String getAPIName() {
        return "device";
    }

}
