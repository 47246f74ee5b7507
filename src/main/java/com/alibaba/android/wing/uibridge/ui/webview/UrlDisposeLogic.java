package com.alibaba.android.wing.uibridge.ui.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.exception.NoRewriteException;
import com.alibaba.android.wing.product.Router;
import com.alibaba.android.wing.product.model.ProductURL;
import com.alibaba.android.wing.util.IntentUtil;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.WingConstants;
import com.alibaba.android.wing.util.apibridge.HttpsHelper;
import com.alibaba.android.wing.util.apibridge.ProductDownloadHelper;
import com.alibaba.android.wing.util.apibridge.URLFilter;
import com.alibaba.android.wing.util.apibridge.UrlConverter;
import com.alibaba.android.wing.util.log.WingLOG;

public class UrlDisposeLogic {
    private static final String TAG = "UrlDisposeLogic";

    /**
     * Returns true when the URL was consumed (an intent started, filtered or blocked) and false
     * when it was left unhandled; context must be non-null because it is dereferenced
     * unconditionally.
     */
    public static boolean actionToUrl(final String jumpUrl, final WingContextImpl context, final WingWebView wingWebView) {
        if (TextUtils.isEmpty(jumpUrl)) {
            return false;
        }
        String lastUrl = null;
        if (wingWebView != null) {
            lastUrl = wingWebView.getLastUrl();
        }
        // Once any earlier call has started a screen and set this flag, every later URL is
        // reported as handled without doing anything.
        if (context.preventNewPage) {
            return true;
        }

        // 替换file to http
        String url = jumpUrl;
        if (url != null && url.startsWith("file:") && !url.startsWith("file:///data/")) {
            HttpsHelper httpsHelper = BeanFactory.getBean("httpsHelper");
            if (httpsHelper != null) {
                url = httpsHelper.fixSchema(url.substring(5));
            } else {
                url = "http" + url.substring(4);
            }
        } else if (url.startsWith("wz://")) {
            // 带域名的wz://链接转为http
            int nextDot = url.indexOf('.', 5);
            int nextSlash = url.indexOf('/', 5);
            if (nextSlash > 0 && nextDot > 0 && nextSlash > nextDot) {
                HttpsHelper httpsHelper = BeanFactory.getBean("httpsHelper");
                if (httpsHelper != null) {
                    url = httpsHelper.fixSchema(url.substring(3));
                } else {
                    url = "http" + url.substring(2);
                }
            }
        }

        Uri uri;
        // Each system scheme starts its activity and sets preventNewPage; a missing handler is
        // logged and returns false so the caller can handle the URL instead.
        if (url.startsWith("tel:")) {
            try {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(url));
                context.getActivity().startActivity(intent);
                context.preventNewPage = true;
                return true;
            } catch (ActivityNotFoundException e) {
                WingLOG.e(TAG, "Error dialing " + url + ": " + e.toString());
                return false;
            }
        } else if (url.startsWith("geo:")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(url));
                context.getActivity().startActivity(intent);
                context.preventNewPage = true;
                return true;
            } catch (ActivityNotFoundException e) {
                WingLOG.e(TAG, "Error showing map " + url + ": " + e.toString());
                return false;
            }
        } else if (url.startsWith("mailto:")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(url));
                context.getActivity().startActivity(intent);
                context.preventNewPage = true;
                return true;
            } catch (ActivityNotFoundException e) {
                WingLOG.e(TAG, "Error sending email " + url + ": " + e.toString());
                return false;
            }
        } else if (url.startsWith("sms:")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String address = null;
                // For "sms:123?body=hi" the address is "123", and a query that starts with "body="
                // supplies the message text "hi".
                int parmIndex = url.indexOf('?');
                if (parmIndex == -1) {
                    address = url.substring(4);
                } else {
                    address = url.substring(4, parmIndex);

                    // If body, then set sms body
                    Uri uriTmp = Uri.parse(url);
                    String query = uriTmp.getQuery();
                    if (query != null) {
                        if (query.startsWith("body=")) {
                            intent.putExtra("sms_body", query.substring(5));
                        }
                    }
                }
                intent.setData(Uri.parse("sms:" + address));
                intent.putExtra("address", address);
                intent.setType("vnd.android-dir/mms-sms");
                context.getActivity().startActivity(intent);

                context.preventNewPage = true;
                return true;
            } catch (ActivityNotFoundException e) {
                WingLOG.e(TAG, "Error sending sms " + url + ":" + e.toString());
                return false;
            }
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            // With a converter present, only an unchanged conversion reaches the product router; a
            // changed or empty result goes to the filter instead, and any Throwable also falls
            // back to the router.
            uri = Uri.parse(url);
            try {
                UrlConverter urlConverter = BeanFactory.getBean("UrlConverter");
                if (urlConverter != null) {
                    String newUrl = urlConverter.convertUrlWithUrl(Setting.getContext(), url);
                    if (!TextUtils.isEmpty(newUrl) && TextUtils.equals(url, newUrl)) {
                        return originWingForward(url, context, wingWebView, lastUrl, uri);
                    }
                    URLFilter urlFilter = BeanFactory.getBean("URLFilter");
                    if (urlFilter != null) {
                        try {
                            if (urlFilter.doFilter(uri)) {
                                checkAndCloseRedirectPage(wingWebView, lastUrl);
                                return true;
                            }
                        } catch (NoRewriteException e) {
                            return false;
                        }
                    }
                    // The converted URL is not loaded here; false leaves the original URL
                    // unhandled by this method.
                    return false;
                } else
                    return originWingForward(url, context, wingWebView, lastUrl, uri);
            } catch (Throwable e) {
                return originWingForward(url, context, wingWebView, lastUrl, uri);
            }
        }
        // check for filter

        uri = Uri.parse(url);
        // Schemes not matched above are offered to the filter; a NoRewriteException means the URL
        // is explicitly left unhandled.
        URLFilter urlFilter = BeanFactory.getBean("URLFilter");
        if (urlFilter != null) {
            try {
                if (urlFilter.doFilter(uri)) {
                    checkAndCloseRedirectPage(wingWebView, lastUrl);
                    return true;
                }
            } catch (NoRewriteException e) {
                return false;
            }
        }
        // Otherwise allow the OS to handle it
        try {
            // Last resort: any remaining scheme is handed to the OS through the app-wide context,
            // which is why a new task is required.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            int size = IntentUtil.getExtrasSize(intent);
            if (size > 500000) {
                throw new IntentUtil.IntentTooLongException("New Activity [" + url + "] has illegal intent size " + size);
            }

            // The redirect check runs only after a successful start; when no activity exists the
            // error is logged but true is still returned.
            Setting.getContext().startActivity(intent);
            context.preventNewPage = true;
            checkAndCloseRedirectPage(wingWebView, lastUrl);
        } catch (ActivityNotFoundException e) {
            WingLOG.e(TAG, "Error loading url " + url, e);
        }
        return true;
    }

    /*
     * This is used to open the product url link
     */
    private static boolean originWingForward(final String jumpUrl, final WingContextImpl context, final WingWebView wingWebView, String lastUrl, Uri uri) {
        // A URL that the router recognises opens a product screen directly; otherwise a pending
        // download may open it later through the Runnable.
        final ProductURL productURL = Router.parse(jumpUrl);
        if (productURL != null) {
            openActivity(jumpUrl, productURL, context, wingWebView);
            return true;
        } else {
            ProductDownloadHelper downloadHelper = BeanFactory.getBean("productDownloadHelper");
            if (downloadHelper != null) {
                if (downloadHelper.needDownload(jumpUrl)) {
                    // The Runnable passes a null productURL, so openActivity parses the URL again
                    // once the download check allows it.
                    downloadHelper.checkBeforeLoadUrl(jumpUrl, new Runnable() {
                        @Override
                        public void run() {
                            openActivity(jumpUrl, productURL, context, wingWebView);
                        }
                    });
                    return true;
                }
            }
        }
        // Reached when neither the router nor the download helper took the URL, so the filter gets
        // the final say.
        URLFilter urlFilter = BeanFactory.getBean("URLFilter");
        if (urlFilter != null) {
            try {
                if (urlFilter.doFilter(uri)) {
                    checkAndCloseRedirectPage(wingWebView, lastUrl);
                    return true;
                }
            } catch (NoRewriteException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Starts the web-view screen for a product URL, sets preventNewPage, and then either finishes
     * the current screen or checks whether the current page was only a redirect.
     */
    public static void openActivity(final String url, ProductURL productURL, final WingContextImpl context, final WingWebView wingWebView) {
        Intent intent = new Intent(WingConstants.ACTION_WEBVIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("URL", url);
        if (!(Setting.getContext() instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // A null productURL is re-parsed here, which is what the deferred download path relies on.
        if (productURL == null) {
            productURL = Router.parse(url);
        }
        // A page config asking to flush after close marks the current context to refresh when it
        // resumes.
        if (productURL.getPageConfig() != null) {
            if (productURL.getPageConfig().isFlushAfterClose()) {
                context.needFlushOnResume = true;
            }
        }

        // The size is measured after all extras are set, so any extra added after this point would
        // not be counted.
        int size = IntentUtil.getExtrasSize(intent);
        if (size > 500000) {
            throw new IntentUtil.IntentTooLongException("New Activity [" + url + "] has illegal intent size " + size);
        }

        Setting.getContext().startActivity(intent);
        context.preventNewPage = true;
        /*
         * 如果新url和本页url属于同一个group，则关闭当前页面
         */
        int mGroup = context.getActivityGroup();
        Activity activity = context.getActivity();
        // The current screen closes when both screens share a positive group and the same product
        // name, e.g. group 3 on both sides; closeAfterNewPage forces closing regardless of group.
        if (activity != null && ((mGroup > 0 && productURL.getGroup() == mGroup && context.curProduct.name.equals(productURL.getProduct().name)) || context.closeAfterNewPage)) {
            activity.finish();
        } else {
            // The view's own last URL is passed, so the comparison in checkAndCloseRedirectPage
            // matches whenever that URL is non-null.
            checkAndCloseRedirectPage(wingWebView, wingWebView != null ? wingWebView.getLastUrl() : null);
        }
    }

    /**
     * lastUrl must be the value read before dispatch; an unchanged last URL means the view did not
     * navigate, so the page may be a blank redirect stub.
     */
    public static void checkAndCloseRedirectPage(WingWebView wingWebView, String lastUrl) {
        // 处理重定向页面，如果页面是空白，则结束
        if (wingWebView != null) {
            if (lastUrl != null && lastUrl.equals(wingWebView.getLastUrl())) {
                StringBuilder builder = new StringBuilder();
                // The script writes a fixed marker to the JavaScript console only when the body's
                // trimmed HTML is empty; nothing is closed from Java here.
                builder.append("(function() { if (!document.body.innerHTML.trim()) { console.log('").append("__closeForRedirect__").append("') } })();");
                wingWebView.getJsBridge().runJavaScript(builder);
            }
        }
    }
}
