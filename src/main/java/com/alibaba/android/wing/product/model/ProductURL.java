/*
 * Parses a product URL into a simple path and a map of decoded query parameters. It then uses the
 * product name, the path and the view_mode parameter to look up JSON resources in
 * BeanFactory.wingCache, with view_mode defaulting to "view". Layout, page config and hybrid view
 * definitions are each read on first use from their own cache key and kept in fields. Hybrid
 * layouts are also shared across instances through a static map. The product must be set before
 * any of those lookups, because their keys are built from product.name.
 */
package com.alibaba.android.wing.product.model;

import android.text.TextUtils;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.cache.model.CacheItem;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridLayoutAreaModel;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridLayoutModel;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridViewComponentModel;
import com.alibaba.android.wing.util.UriUtils;
import com.alibaba.android.wing.util.io.IOUtils;
import com.alibaba.android.wing.util.log.WingLOG;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ProductURL implements Serializable {
	private static final String TAG = "ProductURL";
	private static final long serialVersionUID = 4270390524852500393L;
	/**
	 * Shared by all instances and keyed by the views cache item, so two URLs that resolve to the
	 * same views JSON reuse one parsed model.
	 */
	private static final ConcurrentMap<CacheItem, WingHybridLayoutModel> VIEW_JSON_CACHE_MAP = new ConcurrentHashMap<CacheItem, WingHybridLayoutModel>();
	/**
	 * Filled once by init. A repeated key keeps its last value, and a key without '=' maps to "".
	 */
	private Map<String, String> paramMap = new HashMap<String, String>();
	private String path = null;
	private String rawUrl = null;
	private Product product = null;
	private Layout layout;
	private PageConfig pageConfig;
	private WingHybridLayoutModel hybridLayout;

	public ProductURL(String urlString) {
		init(urlString);
		int start = 0, end = urlString.length();
		if (urlString.contains("://")) {
			start = urlString.indexOf('/', urlString.indexOf("://") + 3);
		}
		if (urlString.indexOf('?') > -1) {
			end = urlString.indexOf('?');
		}
		// No slash after the host, or only one inside the query: the path is empty.
		if (start < 0 || start > end) {
			start = end;
		}
		path = urlString.substring(start, end);
	}

	private void init(String urlString) {
		rawUrl = urlString;
		int[] part = UriUtils.urlStringToSimpleUriPartIndexes(urlString);
		// UriUtils indexes 4 and 5 bound the substring parsed as the query. It is parsed only when
		// both indexes are positive and in order.
		if (part[4] > 0 && part[5] > 0 && part[5] > part[4]) {
			String queryStr = urlString.substring(part[4], part[5]);
			if (queryStr.length() > 0) {
				// split the query on '&' and decode percent-encoded values
				int start = 0, end = 0;
				do {
					// end is one past the next '&', or 0 when none is left, and that 0 ends the
					// loop after the last pair. Example: "a=1&b=%20&c" gives a→"1", b→" ", c→"".
					end = queryStr.indexOf('&', start) + 1;
					String var = queryStr.substring(start, end > 0 ? (end - 1) : (queryStr.length()));
					start = end;
					// Only the first '=' ends the key; the value keeps any further ones.
					String[] t = var.split("=", 2);
					if (t.length > 1) {
						if (t[1].indexOf('%') > -1) {
							try {
								t[1] = URLDecoder.decode(t[1], "UTF-8");
								paramMap.put(t[0], t[1]);
							} catch (Throwable e) {
								WingLOG.e(TAG, "URLDecoder.decode fail", e);
							}
						} else {
							paramMap.put(t[0], t[1]);
						}
					} else {
						paramMap.put(t[0], "");
					}
				} while (end > 0);
			}
		}
	}

	public String getParam(String key) {
		return paramMap.get(key);
	}

	public Set<String> getParamKeys() {
		return paramMap.keySet();
	}

	/**
	 * Returns the internal map itself, so changes through it affect getParam and getBaseURL.
	 */
	public Map<String, String> getParams() {
		return paramMap;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product p) {
		product = p;
	}

	public String getSimplePath() {
		return path;
	}

	public String getBaseURL() {
		String result = "http://" + (product == null ? "" : product.name) + (path == null ? "" : path) + (paramMap.containsKey("view_mode") ? ("/" + paramMap.get("view_mode")) : "");
		return result;
	}

	public int getGroup() {
		int group = 0;
		if (!TextUtils.isEmpty(rawUrl)) {
			int[] part = UriUtils.urlStringToSimpleUriPartIndexes(rawUrl);
			// The activity name is the raw URL's span between UriUtils indexes 2 and 3. The group
			// stays 0 when index 2 is -1 or the URL is empty.
			if (part[2] != -1) {
				String activity = rawUrl.substring(part[2], part[3]);
				group = getProduct().getActivityGroup(activity);
			}
		}
		return group;
	}

	public Layout getLayout() {
		if (layout != null) {
			return layout;
		} else {
			String viewMode = getParam("view_mode");
			if (viewMode == null) {
				viewMode = "view";
			}
			CacheItem layoutCache = BeanFactory.wingCache.get("wz://" + product.name + path + "/layouts/" + viewMode + ".json");
			if (null != layoutCache) {
				InputStream in = null;
				try {
					in = layoutCache.getCacheAsInputStream();
					String layoutTxt = IOUtils.toString(in);
					layout = JSON.parseObject(layoutTxt, Layout.class);
					return layout;
				} catch (Exception e) {
					// On a read or parse failure the field stays null, so the next call tries the
					// cache again.
					WingLOG.e(TAG, "getLayout error", e);
				} finally {
					IOUtils.closeQuietly(in);
				}
			}
		}
		return null;
	}

	public void setLayout(Layout layout) {
		this.layout = layout;
	}

	public PageConfig getPageConfig() {
		if (pageConfig != null) {
			return pageConfig;
		} else {
			String viewMode = getParam("view_mode");
			if (viewMode == null) {
				viewMode = "view";
			}
			CacheItem pageConfigCache = BeanFactory.wingCache.get("wz://" + product.name + path + "/config/" + viewMode + ".json");
			if (null != pageConfigCache) {
				InputStream in = null;
				String json = null;
				try {
					in = pageConfigCache.getCacheAsInputStream();
					json = IOUtils.toString(in);
					pageConfig = JSON.parseObject(json, PageConfig.class);
					return pageConfig;
				} catch (Exception e) {
					// The JSON text is logged only when the read succeeded and parsing failed.
					if (json != null) {
						WingLOG.e(TAG, "getPageConfig error with json:\n"+json, e);
					} else {
						WingLOG.e(TAG, "getPageConfig error", e);
					}
				} finally {
					IOUtils.closeQuietly(in);
				}
			}
		}
		return null;
	}

	public void setPageConfig(PageConfig pageConfig) {
		this.pageConfig = pageConfig;
	}

	public String mergeURL(String newURL) {
		// Without a query in the raw URL, newURL is returned unchanged.
		int idx = rawUrl.indexOf('?');
		if (idx != -1) {
			StringBuilder sb = new StringBuilder();
			sb.append(newURL);
			int newIdx = newURL.indexOf("?");
			if (newIdx == -1) {
				sb.append("?");
			} else {
				sb.append("&");
			}
			String query = rawUrl.substring(idx + 1);
			idx = query.indexOf("view_mode");
			if (idx > -1) {
				if (idx > 0) {
					sb.append(query.substring(0, idx));
				}
				idx = query.indexOf('&', idx);
				if (idx > 0) {
					sb.append(query.substring(idx + 1));
				}
			} else {
				sb.append(query);
			}
			newURL = sb.toString();
		}
		return newURL;
	}

	public String getRawUrl() {
		return rawUrl;
	}

	public boolean isHybridLayout() {
		String viewMode = getParam("view_mode");
		if (viewMode == null) {
			viewMode = "view";
		}
		// True when a views JSON exists in the cache for the current view mode, using the same key
		// that getHybridLayout reads.
		CacheItem viewJsonCache = BeanFactory.wingCache.get("wz://" + product.name + path + "/views/" + viewMode + ".json");
		return viewJsonCache != null;
	}

	public WingHybridLayoutModel getHybridLayout() {
		if (hybridLayout != null) {
			return hybridLayout;
		}

		WingHybridLayoutModel result = null;
		String viewMode = getParam("view_mode");
		if (viewMode == null) {
			viewMode = "view";
		}
		CacheItem viewJsonCache = BeanFactory.wingCache.get("wz://" + product.name + path + "/views/" + viewMode + ".json");
		if (viewJsonCache == null) {
			return result;
		}
		// A hit in the static map is returned without being stored in this instance's field.
		if (VIEW_JSON_CACHE_MAP.containsKey(viewJsonCache)) {
			return VIEW_JSON_CACHE_MAP.get(viewJsonCache);
		}

		InputStream in = null;
		try {
			in = viewJsonCache.getCacheAsInputStream();
			String viewJson = IOUtils.toString(in);
			// Empty text or a null parse returns null without caching, so later calls read the
			// cache item again.
			if (TextUtils.isEmpty(viewJson)) {
				return result;
			}
			JSONObject viewObj = JSON.parseObject(viewJson);
			if (viewObj == null) {
				return result;
			}
			WingHybridLayoutModel hybridLayoutModel = new WingHybridLayoutModel();
			// Each area is read from a top-level key named after an AreaType constant. A missing
			// key leaves that area unset.
			if (viewObj.containsKey(WingHybridLayoutAreaModel.AreaType.left.toString())) {
				hybridLayoutModel.setLeft(viewObj.getObject(WingHybridLayoutAreaModel.AreaType.left.toString(), WingHybridLayoutAreaModel.class));
			}
			if (viewObj.containsKey(WingHybridLayoutAreaModel.AreaType.top.toString())) {
				hybridLayoutModel.setTop(viewObj.getObject(WingHybridLayoutAreaModel.AreaType.top.toString(), WingHybridLayoutAreaModel.class));
			}
			if (viewObj.containsKey(WingHybridLayoutAreaModel.AreaType.center.toString())) {
				hybridLayoutModel.setCenter(viewObj.getObject(WingHybridLayoutAreaModel.AreaType.center.toString(), WingHybridLayoutAreaModel.class));
			}
			if (viewObj.containsKey(WingHybridLayoutAreaModel.AreaType.right.toString())) {
				hybridLayoutModel.setRight(viewObj.getObject(WingHybridLayoutAreaModel.AreaType.right.toString(), WingHybridLayoutAreaModel.class));
			}
			if (viewObj.containsKey(WingHybridLayoutAreaModel.AreaType.bottom.toString())) {
				hybridLayoutModel.setBottom(viewObj.getObject(WingHybridLayoutAreaModel.AreaType.bottom.toString(), WingHybridLayoutAreaModel.class));
			}
			if (viewObj.containsKey("layer")) {
				Map<String, Object> layerMap = new HashMap<String, Object>();
				JSONObject view_layer = viewObj.getJSONObject("layer");
				for (String key : view_layer.keySet()) {
					Object v = view_layer.get(key);
					// Layer entries become component models for objects and URL strings for
					// strings. Values of any other type are dropped.
					if (v instanceof JSONObject) {
						JSONObject obj = (JSONObject) v;
						WingHybridViewComponentModel viewComp = JSON.toJavaObject(obj, WingHybridViewComponentModel.class);
						layerMap.put(key, viewComp);
					} else if (v instanceof String) {
						String url = (String) v;
						layerMap.put(key, url);
					}
				}
				hybridLayoutModel.setLayer(layerMap);
			}

			// Only a fully built model is stored, both in this instance and in the shared map.
			result = hybridLayout = hybridLayoutModel;
			VIEW_JSON_CACHE_MAP.put(viewJsonCache, result);

		} catch (Exception e) {
			WingLOG.e(TAG, "getHybridLayout error", e);
		} finally {
			IOUtils.closeQuietly(in);
		}
		return result;
	}

	static public enum Type {
		normal, hybrid
	}
}
