/*
 * Turns a product URL into a ProductURL. It finds the product for the URL and swaps in the
 * product's main entry when the URL has no further path. It then rewrites the URL through at most
 * one product or global rule and then at most one default rule. The result is kept only when the
 * rewritten path names a directory in the product's index. Global rules live in a static
 * concurrent map that addGlobalRule fills, and the two default rules are fixed when the class
 * loads.
 */
package com.alibaba.android.wing.product;

import android.text.TextUtils;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.product.model.Product;
import com.alibaba.android.wing.product.model.ProductIndexItem;
import com.alibaba.android.wing.product.model.ProductURL;
import com.alibaba.android.wing.product.model.RemoteProductURL;
import com.alibaba.android.wing.product.model.RouteRule;
import com.alibaba.android.wing.util.UriUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Router {
    // Added while a product initialises, which may run beside a parse on another thread.
    private static final Map<String, RouteRule> globalRouteRule = new ConcurrentHashMap<String, RouteRule>();
    /**
     * Filled once in the static block and only read afterwards; the order matters because parse
     * stops at the first default rule that changes the URL.
     */
    private static final List<RouteRule> defaultRouteRule = new ArrayList<RouteRule>();

    static {
        // Handles a path with one segment: /page/home.html gives $1=page and $2=home, so it
        // becomes /pages/home?view_mode=view; $2 cannot contain '/', so two-segment paths fall
        // through to the next rule.
        defaultRouteRule.add(new RouteRule("^/(page|module)s?/([^./]*)(?:\\.html?)?$",
                "/$1s/$2?view_mode=view"));
        // For two segments the second one becomes the view mode: /module/cart/edit.htm gives
        // /modules/cart?view_mode=edit.
        defaultRouteRule.add(new RouteRule(
                "^/(page|module)s?/([^/]*)/([^./]*)(?:\\.html?)?$",
                "/$1s/$2?view_mode=$3"));
    }

    public static ProductURL parse(String url) {
        ProductURL result = null;

        if (!TextUtils.isEmpty(url)) {
            Product product = BeanFactory.productManager.getProductByUrlString(url);
            if (product != null) {
                int[] partIndexes = UriUtils.urlStringToSimpleUriPartIndexes(url);
                // When the URL has a host part (index 0 above zero) and either index 2 is -1 or
                // indexes 2 and 3 lie one apart, the product's main entry is placed right after
                // the host part; otherwise the URL reaches the rules unchanged.
                String newUrl = url;

                // 获取默认入口链接
                if (partIndexes[0] > 0
                        && ((partIndexes[2] == -1 || (partIndexes[3] - partIndexes[2] == 1)))) {
                    String main;
                    // A null main falls back to /page/index.html, and a main without a leading
                    // slash gets one, so "index.html" becomes "/index.html".
                    if (product.main == null) {
                        main = "/page/index.html";
                    } else if (product.main.charAt(0) == '/') {
                        main = product.main;
                    } else {
                        main = "/" + product.main;
                    }

                    StringBuilder sb = new StringBuilder(url.substring(0, partIndexes[1]));
                    sb.append(main);
                    if (partIndexes[1] < url.length()) {
                        // Whatever follows the host part is kept, but when index 2 is positive the
                        // one character at index 1 is skipped first.
                        sb.append(url.substring(partIndexes[2] > 0 ? partIndexes[1] + 1
                                : partIndexes[1]));
                    }
                    newUrl = sb.toString();
                }

                // 先遍历产品的匹配规则，再遍历默认匹配规则
                boolean matchRule = false;
                // A rule counts as matched when its output differs from its input. Only the first
                // matching product rule applies, or when none matches, the first matching global
                // rule (added by any product's route config). Its output is then passed to the
                // default rules, where again only the first match applies.
                for (RouteRule tmpRouteRule : product.routes) {
                    String ruleURL = tmpRouteRule.parse(newUrl);
                    if (!ruleURL.equals(newUrl)) {
                        newUrl = ruleURL;
                        matchRule = true;
                        break;
                    }
                }
                if (!matchRule) {
                    for (RouteRule tmpRouteRule : globalRouteRule.values()) {
                        String ruleURL = tmpRouteRule.parse(newUrl);
                        if (!ruleURL.equals(newUrl)) {
                            newUrl = ruleURL;
                            matchRule = true;
                            break;
                        }
                    }
                }
                for (RouteRule tmpRouteRule : defaultRouteRule) {
                    String ruleURL = tmpRouteRule.parse(newUrl);
                    if (!ruleURL.equals(newUrl)) {
                        newUrl = ruleURL;
                        matchRule = true;
                        break;
                    }
                }

                // matchRule is true only if some rule changed the URL, so a URL no rule touches
                // yields null. A null result, or one without a layout, is replaced by a
                // RemoteProductURL only when the product's wing config sets supportRemote;
                // otherwise it is returned as it is.
                if (matchRule) {
                    result = formatURL(product, newUrl);
                    if (result == null || result.getLayout() == null) {
                        if (product.wing != null
                                && product.wing.getBooleanValue("supportRemote")) {
                            result = new RemoteProductURL(newUrl);
                        }
                    }
                }
            }
        }

        return result;
    }

    private static ProductURL formatURL(Product product, String newUrl) {
        // 从新的URL中查找路径，用于FullURL的路径对比
        // 因为可能带有域名，所以分两种情况，http*
        int pathStart = newUrl.indexOf('/', newUrl.startsWith("wz://") ? 5 : 8) + 1;
        // Both default rules add a '?' after the path; a product rule may give none, and the path
        // then runs to the end.
        int pathEnd = newUrl.indexOf('?', pathStart);
        String basePath = newUrl.substring(pathStart, pathEnd < 0 ? newUrl.length() : pathEnd);

        ProductIndexItem prdIdxItem = product.getPrdIdxItem(basePath);
        if (prdIdxItem != null && prdIdxItem.type == ProductIndexItem.TYPE_DIRECTORY) {
            ProductURL pUrl = new ProductURL(newUrl);
            pUrl.setProduct(product);
            return pUrl;
        } else {
            return null;
        }
    }

    /**
     * 添加全局路由规则
     */
    public static void addGlobalRule(RouteRule aRouteRule) {
        // Keyed by pattern, so a rule with a pattern already present replaces the earlier one;
        // parse walks these rules in the map's iteration order, not in the order they were added.
        globalRouteRule.put(aRouteRule.pattern, aRouteRule);
    }
}
