package com.alibaba.android.wing.product.model;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.product.hybrid.WingPluginNativeModel;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An installed product: its name, type and version, the index of its package file and what
 * {@code package.json}, {@code productInfo.json} and the {@code config/*} files of the package
 * declare.
 */
public class Product {

    public String name;
    public String type;
    public String version;

    // package.json
    public String main;
    public String icon;
    public String title;
    public String description;
    public String domain;
    public JSONObject wing;

    // productInfo.json
    public JSONObject config;
    /**
     * Page and module resources keyed {@code pages.<name>} or {@code modules.<name>}; null until the
     * first one is added.
     */
    public Map<String, ViewResource> resource;
    /**
     * Data-service configs ({@code DSConfig}) keyed
     * {@code <product>.<pages|modules>.<name>.<view>}, filled by the {@code dataSource} bean.
     */
    public Map<String, Object> dsConfigCache = new HashMap<String, Object>();

    public List<RouteRule> routes = new ArrayList<RouteRule>();
    public List<WingURLAccessConfig> accessWingURLAccessConfigs;
    public WingPluginNativeModel wingPluginNativeModel;
    public boolean isInit;

    /**
     * Keyed without a leading slash, so '/pages/a' and 'pages/a' reach the same entry.
     */
    private final Map<String, Integer> activityGroups = new HashMap<String, Integer>();
    /**
     * Index of the package file: path inside the package (no leading '/') to its item.
     */
    private Map<String, ProductIndexItem> productIndex;

    public Product(String name, String type, String version) {
        this(name, type, version, new HashMap<String, ProductIndexItem>());
    }

    /**
     * The map is stored as given, not copied, so later changes the caller makes to it show through
     * here.
     */
    public Product(String name, String type, String version, Map<String, ProductIndexItem> productIndex) {
        this.name = name;
        this.type = type;
        this.version = version;
        this.productIndex = productIndex;
    }

    /**
     * Finds the item of {@code wz://<name>/<path>} in the installed product, or null.
     */
    public static ProductIndexItem getProductIndexItemFromWingZipUrl(String wzUrl) {
        String rest = wzUrl.substring("wz://".length());
        int slash = rest.indexOf('/');
        if (slash < 0) {
            return null;
        }
        Product product = BeanFactory.productManager.getProductByName(rest.substring(0, slash));
        // The path keeps its leading '/', which getPrdIdxItem strips.
        return product == null ? null : product.getPrdIdxItem(rest.substring(slash));
    }

    /**
     * Returns the index item of a path in the package, given with or without a leading '/'.
     */
    public ProductIndexItem getPrdIdxItem(String path) {
        return productIndex.get(stripLeadingSlash(path));
    }

    public void addRouteRule(RouteRule rule) {
        routes.add(rule);
    }

    public void addActivityGroup(String path, Integer group) {
        activityGroups.put(stripLeadingSlash(path), group);
    }

    /**
     * Returns the activity group of a page path (with or without a leading '/'), 0 when none.
     */
    public int getActivityGroup(String path) {
        Integer group = activityGroups.get(stripLeadingSlash(path));
        return group == null ? 0 : group;
    }

    public void addResource(String key, ViewResource viewResource) {
        // Created on first use, so the field stays null for a product that never gets a resource.
        if (resource == null) {
            resource = new HashMap<String, ViewResource>();
        }
        resource.put(key, viewResource);
    }

    /**
     * Returns a copy of this product's index updated by a diff index: its items replace or add
     * entries, and its delete markers remove them.
     */
    public Map<String, ProductIndexItem> generateProductIndexItemMapMergeResult(Map<String, ProductIndexItem> diffIndex) {
        // Works on a copy, so this product's own index is unchanged until the caller installs the
        // result.
        Map<String, ProductIndexItem> result = new HashMap<String, ProductIndexItem>(productIndex);
        for (Map.Entry<String, ProductIndexItem> entry : diffIndex.entrySet()) {
            int type = entry.getValue().type;
            // Any type other than file or directory (the delete marker, -1) removes the key. For
            // example, diff {a: file, b: delete} over {b: file, c: file} gives {a, c}.
            if (type != ProductIndexItem.TYPE_FILE && type != ProductIndexItem.TYPE_DIRECTORY) {
                result.remove(entry.getKey());
            } else {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * Reads the index written by {@link #writeProductIndexToExternal}.
     */
    @SuppressWarnings("unchecked")
    public void readProductIndexFromExternal(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Replaces the whole index. A stream object that is not a Map fails here with
        // ClassCastException, but the entry types are unchecked and only fail when they are used.
        productIndex = (Map<String, ProductIndexItem>) in.readObject();
    }

    public void writeProductIndexToExternal(ObjectOutputStream out) throws IOException {
        // Always writes a HashMap copy, whatever map type the index holds, so the reader can cast
        // it straight back.
        out.writeObject(new HashMap<String, ProductIndexItem>(productIndex));
    }

    private static String stripLeadingSlash(String path) {
        // Removes one '/' only, so '//a' becomes '/a'.
        return path.startsWith("/") ? path.substring(1) : path;
    }
}
