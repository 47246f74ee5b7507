/*
 * Handles the "nativeMenu" bridge call by building a native popup menu from a JSON array and
 * showing it over the activity's decor view. Each entry supplies a label, an optional icon that is
 * loaded as a bitmap from a product's cache, an optional trigger event key and an optional URL.
 * Only the "show" action does anything, and the returned result always has success set to false.
 */
package com.alibaba.android.wing.jsbridge.nativeapi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.cache.model.CacheItem;
import com.alibaba.android.wing.core.WingContainer;
import com.alibaba.android.wing.hybrid.product.plugin.wingui.pages.header.view;
import com.alibaba.android.wing.jsbridge.JSBridgeContext;
import com.alibaba.android.wing.jsbridge.JSBridgeWebViewContext;
import com.alibaba.android.wing.jsbridge.JSNativeInterface;
import com.alibaba.android.wing.jsbridge.JSNativeResult;
import com.alibaba.android.wing.product.model.Product;
import com.alibaba.android.wing.product.model.ProductIndexItem;
import com.alibaba.android.wing.uibridge.ui.webview.WingWebView;
import com.alibaba.android.wing.util.io.IOUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class NativeMenuHandler implements JSNativeInterface {


    @Override
    public JSNativeResult handler(JSBridgeContext context, String... params) {
        JSNativeResult result = new JSNativeResult();
        result.success = false;
        WingWebView webView = ((JSBridgeWebViewContext) context).getWebView();
        WingContextImpl curwingContext = webView.getWingContext();

        String type = params[0];
        // Expects params[1] to be the vertical offset in dp and params[2] to be the JSON menu
        // array. A non-numeric offset makes parseInt throw.
        if (!TextUtils.isEmpty(type) && "show".equals(type)) {
            int offsetAbove = Integer.parseInt(params[1]);
            JSONArray jsonMenu = JSON.parseArray(params[2]);
            List<view.MenuModel> menus = new ArrayList<view.MenuModel>();
            for (int i = 0; i < jsonMenu.size(); i++) {
                JSONObject data = jsonMenu.getJSONObject(i);

                String name = data.getString("label");
                String icon = data.getString("icon");
                Bitmap iconBitmap = null;
                if (!TextUtils.isEmpty(icon)) {
                    // An icon written as "product:path" is looked up in the named product. A plain
                    // "path" uses the current product. A leading colon gives sep 0, so that icon
                    // also stays in the current product with the colon kept in the path.
                    int sep = icon.indexOf(':');
                    Product product = curwingContext.curProduct;
                    if (sep > 0) {//非当前插件
                        String productName = icon.substring(0, sep);
                        product = WingContainer.getProductManager().getProductByName(productName);
                        icon = icon.substring(sep + 1);
                    }
                    // The product and its index item are used without null checks, so an unknown
                    // product name or icon path is not handled here.
                    ProductIndexItem item = product.getPrdIdxItem(icon);
                    CacheItem cacheItem = new CacheItem(item);
                    InputStream is = null;
                    try {
                        is = cacheItem.getCacheAsInputStream();
                        iconBitmap = BitmapFactory.decodeStream(is);
                    } catch (IOException ignore) {
                    } finally {
                        IOUtils.closeQuietly(is);
                    }
                }
                String key = null;
                if (data.containsKey("triggerevent")) {
                    key = data.getString("triggerevent");
                }
                String url = null;
                if (data.containsKey("url")) {
                    url = data.getString("url");
                    if (!TextUtils.isEmpty(url)) {
                        // Replace the chat page entry URL with the chat main page URL
                        if ("http://chat.shop.example/index.htm?__am_nav_style__=push".equals(url.trim())) {
                            url = "http://chat.shop.example/mainActivity.html";
                        }
                    }
                }
                view.MenuModel menu = new view.MenuModel(name, iconBitmap, key, url, null);
                menus.add(menu);
            }
            Activity activity = curwingContext.getActivity();
            View selfView = activity.getWindow().getDecorView();
            view popupMenu = new view(curwingContext);
            // The offset is the converted dp offset plus the status bar height minus the decor
            // view height. With 30 px converted, a 50 px status bar and a 1920 px decor view, the
            // value passed is 30 + 50 - 1920 = -1840.
            popupMenu.showPopupWindow(selfView, menus, view.dpToPx(offsetAbove) + getStatusBarHeight() - selfView.getHeight());
        }
        return result;
    }

    /**
     * Takes the top of the window's visible display frame as the status bar height. It uses the
     * container's activity rather than the calling web view's activity.
     */
    public int getStatusBarHeight() {
        Rect frame = new Rect();
        WingContainer.getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        return statusBarHeight;
    }

    @Override
    public String getAPIName() {
        return "nativeMenu";
    }
}
