/*
 * Implements the WingURLUtilAPI bridge. URLs ending in "#product" or "#wingremotedebug" go to
 * product install, product debug handling or the remote debug download, and UI URLs go to
 * WingUIUtil. The current page is turned into a text key built from the context's current
 * ProductURL.
 */
package com.alibaba.android.wing.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.android.wing.product.ProductDebugForHuoyanService;
import com.alibaba.android.wing.product.Router;
import com.alibaba.android.wing.product.model.ProductURL;
import com.alibaba.android.wing.product.util.ProductUtil;
import com.alibaba.android.wing.uibridge.ui.util.WingUIUtil;
import com.alibaba.android.wing.util.apibridge.WingURLUtilAPI;

public class WingURLUtil implements WingURLUtilAPI {

    @Override
    public boolean canProcessOther(String url) {
        return url.endsWith("#product") || url.endsWith("#wingremotedebug");
    }

    /**
     * Does nothing for a URL with neither suffix, so it acts on exactly the URLs for which
     * canProcessOther returns true.
     */
    @Override
    public void processOther(String url) {
        if (url.endsWith("#product")) {
            Uri u = Uri.parse(url);
            String action = u.getQueryParameter("action");
            if (action == null) {
                // Without an action parameter, the whole URL is split on ';' and every piece is
                // passed to ProductUtil.install, including the last piece, which still ends in
                // "#product".
                for (String prd : url.split(";")) {
                    ProductUtil.install(prd);
                }
            }
            else{
                ProductDebugForHuoyanService.handler(url);
            }
        } else if (url.endsWith("#wingremotedebug")) {
            DevelopUtil.initDownload(url);
        }
    }

    @Override
    public void processUI(Context context, String url) {
        WingUIUtil.handlerUrl(context, url);
    }

    /**
     * Builds an identifier of the current page from product name, path and view mode.
     *
     * @return the identifier, or null if there is no suitable current page
     */
    @Override
    public String getCurrentURLCharacter() {
        ProductURL productURL = Setting.getWingContext().curProductURL;
        if (productURL != null && productURL.getProduct() != null) {
            String prdName = productURL.getProduct().name;
            String path = productURL.getSimplePath();
            // The path needs a second '/' after its first character. For product "shop", path
            // "/item/detail.html" and no view_mode, this yields "shop_item_detail_view", while
            // "/index" yields null.
            if (!TextUtils.isEmpty(path) && path.indexOf('/', 1) > 0) {
                if (path.indexOf('.') > 0) {
                    path = path.substring(0, path.indexOf('.'));
                }
                String mode = productURL.getParam("view_mode");
                if (mode == null) {
                    mode = "view";
                }
                return prdName + path.replace('/', '_') + "_" + mode;
            }
        }
        return null;
    }

    @Override
    public boolean exists(String url) {
        return Router.parse(url) != null;
    }
}
