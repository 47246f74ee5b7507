/*
 * Handles the "rewrite" bridge call by deciding whether a page request is passed on to the Wing
 * container as a message or is taken by a URL filter. handler first turns local file: URLs into
 * network URLs, then asks the UrlConverter bean whether the URL maps to another one. forward2Wing
 * packs the action, the URL and an optional extra parameter into a what=300 Message for the
 * WingContext. It is used when the URL does not convert, when there is no converter, when the
 * filter raises NoRewriteException, or when anything throws. When the filter accepts a converted
 * URL, checkAndCloseRedirectPage injects a script that logs a marker if the page body is blank.
 */
package com.alibaba.android.wing.jsbridge.nativeapi;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.exception.NoRewriteException;
import com.alibaba.android.wing.jsbridge.JSBridgeContext;
import com.alibaba.android.wing.jsbridge.JSBridgeWebViewContext;
import com.alibaba.android.wing.jsbridge.JSNativeInterface;
import com.alibaba.android.wing.jsbridge.JSNativeResult;
import com.alibaba.android.wing.uibridge.ui.webview.WingWebView;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.apibridge.HttpsHelper;
import com.alibaba.android.wing.util.apibridge.URLFilter;
import com.alibaba.android.wing.util.apibridge.UrlConverter;

/**
 * 请求页面改写
 * 
 */
public class ActivityRewriteHandler implements JSNativeInterface {

    public ActivityRewriteHandler() {
        super();
    }

    @Override
    public JSNativeResult handler(JSBridgeContext ctx, String... params) {

        // The Message and Bundle are built up front so each fallback branch below can hand the
        // same objects to forward2Wing; ACTION is set now and URL only when forwarding.
        Message mg = Message.obtain();
        mg.what = 300;
        Bundle data = new Bundle();

        data.putString("ACTION", params[0]);
        String url = params[1];

        if (url != null && url.startsWith("file:")
                && !url.startsWith("file:///data/")) {
            HttpsHelper httpsHelper = (HttpsHelper) BeanFactory
                    .getBean("httpsHelper");
            if (httpsHelper != null)
                url = httpsHelper.fixSchema(url.substring(5));
            else
                url = "http" + url.substring(4);
        }

        // Any Throwable in the conversion or filtering path, including a missing bean or a failed
        // cast, falls back to forwarding the URL unchanged.
        try {
            /**
             * 对url进行url通道转换
             */
            @SuppressWarnings("rawtypes")
            UrlConverter urlConverter = (UrlConverter) BeanFactory
                    .getBean("UrlConverter");
            if (urlConverter != null) {
                String convertedUrl = urlConverter.convertUrlWithUrl(
                        Setting.getContext(), url);
                if (TextUtils.equals(url, convertedUrl)) { // not need rewrite
                    forward2Wing((JSBridgeWebViewContext) ctx, mg, data, url,
                            params);
                } else {
                    Uri uri = Uri.parse(url);
                    URLFilter filter = (URLFilter) BeanFactory
                            .getBean("URLFilter");
                    // When the URL converts to something else but there is no URLFilter bean, or
                    // doFilter returns false, nothing is forwarded and the call just ends.
                    if (filter != null) {
                        try {
                            if (filter.doFilter(uri)) {
                                WingWebView wingWebView = ((JSBridgeWebViewContext) ctx)
                                        .getWebView();
                                // Passing the view's own last URL means the equality check in
                                // checkAndCloseRedirectPage passes whenever that URL is non-null.
                                String lastUrl = wingWebView.getLastUrl();
                                checkAndCloseRedirectPage(wingWebView, lastUrl);
                            }
                        } catch (NoRewriteException e) {
                            forward2Wing((JSBridgeWebViewContext) ctx, mg, data,
                                    url, params);
                        }
                    }
                }
            } else
                forward2Wing((JSBridgeWebViewContext) ctx, mg, data, url,
                        params);

        } catch (Throwable e) {
            forward2Wing((JSBridgeWebViewContext) ctx, mg, data, url, params);
        }
        return null;
    }

    /**
     * PARAMS is added only when a third argument was given, so receivers must treat it as
     * optional.
     */
    private void forward2Wing(JSBridgeWebViewContext ctx, Message mg,
            Bundle data, String url, String[] params) {
        data.putString("URL", url);
        if (params.length > 2) {
            data.putString("PARAMS", params[2]);
        }
        mg.setData(data);
        WingWebView wv = ctx.getWebView();
        wv.getWingContext().sendMessage(mg);
    }

    @Override
    public String getAPIName() {
        return "rewrite";
    }

    /**
     * 检查页面是否已进入空白状态，如空白，则关闭该页面
     * @param wingWebView
     * @param interceptedUrl 被中断的历史记录url
     */
    public static void checkAndCloseRedirectPage(WingWebView wingWebView,
            String interceptedUrl) {
        // Acts only while the intercepted URL is still the view's last URL, so a page that has
        // already moved on is left alone; the script trims the body HTML and logs
        // __closeForRedirect__ to the console only when it is empty.
        if (wingWebView != null && interceptedUrl != null
                && interceptedUrl.equals(wingWebView.getLastUrl())) {
            StringBuilder sb = new StringBuilder(
                    "(function() { if (!document.body.innerHTML.trim()) { console.log('__closeForRedirect__') } })();");
            wingWebView.getJsBridge().runJavaScript(sb);
        }
    }
}
