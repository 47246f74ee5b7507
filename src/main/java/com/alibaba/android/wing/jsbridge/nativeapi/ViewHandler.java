/*
 * Serves the "view" API, whose only action, loadURL, reloads pages by posting load messages to the
 * calling web view's context. It first rewrites most file: URLs to a web scheme and clears the
 * data-source cache. If no product matches the URL, it loads the raw URL into the main area with a
 * no-cache header. Otherwise it loads the parsed product URL into both the main and center areas.
 */
package com.alibaba.android.wing.jsbridge.nativeapi;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridViewModel;
import com.alibaba.android.wing.hybrid.eventbus.message.impl.HybridOnLoadMessage;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridLayoutAreaModel;
import com.alibaba.android.wing.jsbridge.JSBridgeContext;
import com.alibaba.android.wing.jsbridge.JSBridgeWebViewContext;
import com.alibaba.android.wing.jsbridge.JSNativeInterface;
import com.alibaba.android.wing.jsbridge.JSNativeResult;
import com.alibaba.android.wing.product.Render;
import com.alibaba.android.wing.product.Router;
import com.alibaba.android.wing.product.model.Product;
import com.alibaba.android.wing.product.model.ProductURL;
import com.alibaba.android.wing.util.apibridge.HttpsHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * <pre>
 * 提供针对pages 的一些操作。
 * </pre>
 */
public class ViewHandler implements JSNativeInterface {

	/**
	 * <pre>
	 * view.loadURL：在主层webview中加载一个URL
	 * </pre>
	 */
	@Override
	public JSNativeResult handler(JSBridgeContext c, String... params) {
		// Exactly two params, method and URL, are required. The method always returns null,
		// whether or not it loads anything.
		if (params.length != 2) {
			return null;
		}
		String method = params[0];
		String url = params[1];
		if (url != null && url.startsWith("file:") && !url.startsWith("file:///data/")) {
			HttpsHelper httpsHelper = BeanFactory.getBean("httpsHelper");
			if (httpsHelper != null) {
				url = httpsHelper.fixSchema(url.substring(5));
			} else {
				url = "http" + url.substring(4);
			}
		}
		if ("loadURL".equals(method)) {
			// Whether a product matches the URL decides which load path is taken below.
			Product p = BeanFactory.productManager.getProductByUrlString(url);
			WingContextImpl thisContext = ((JSBridgeWebViewContext)c).
					getWebView().
					getWingContext();
        	// 清除数据源缓存
			Render.DS_CACHE.clear();
			if (p == null) {
				Map<String, String> headers = new HashMap<String, String>();
				// max-age=0 asks for the page to be revalidated rather than served from cache.
				headers.put("Cache-Control", "max-age=0");
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("additionalHttpHeaders", headers);
				data.put("wap", url);
				thisContext.postEventBusMessage(new HybridOnLoadMessage(
						new HybridViewModel(WingHybridLayoutAreaModel.AreaType.main, null, null, -1, "default"),
						null, data));
			} else {
				ProductURL purl = Router.parse(url);
				thisContext.postEventBusMessage(new HybridOnLoadMessage(
						new HybridViewModel(WingHybridLayoutAreaModel.AreaType.main, null, null, -1, "default"),
						purl, null));

				// The center area gets the same parsed product URL as the main area.
				thisContext.postEventBusMessage(new HybridOnLoadMessage(
						new HybridViewModel(WingHybridLayoutAreaModel.AreaType.center, null, null, -1, "default"),
						purl, null));
			}
		}
		return null;
	}

	@Override
	public String getAPIName() {
		return "view";
	}
}
