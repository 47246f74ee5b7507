/*
 * Answers the "appinfo" bridge call with the host app's version, read from the PackageManager
 * through the web view's Context and returned as a map with a single version entry.
 */
package com.alibaba.android.wing.jsbridge.nativeapi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alibaba.android.wing.jsbridge.JSBridgeContext;
import com.alibaba.android.wing.jsbridge.JSBridgeWebViewContext;
import com.alibaba.android.wing.jsbridge.JSNativeInterface;
import com.alibaba.android.wing.jsbridge.JSNativeResult;
import com.alibaba.android.wing.uibridge.ui.webview.WingWebView;

import java.util.HashMap;
import java.util.Map;

/**
 * 管理wing Setting信息（目前只有版本号）
 * 
 */
public class AppInfoHandler implements JSNativeInterface {

    @Override
    public JSNativeResult handler(JSBridgeContext ctx, String... params) {
        JSNativeResult rst = new JSNativeResult();
        try {
            WingWebView webView = ((JSBridgeWebViewContext) ctx).getWebView();
            Context context = webView.getContext();
            PackageManager pm = context.getPackageManager();
            // Flag 0 asks for basic package info only; a versionName of 1.2 gives version
            // Android_1.2. If the package lookup fails, the result reports failure and carries no
            // data.
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);

            Map<String, String> data = new HashMap<String, String>();
            data.put("version", "Android_" + info.versionName);

            rst.setSuccess(true);
            rst.setData(data);
        } catch (PackageManager.NameNotFoundException e) {
            rst.setSuccess(false);
        }
        return rst;
    }

    @Override
    public String getAPIName() {
        return "appinfo";
    }

}
