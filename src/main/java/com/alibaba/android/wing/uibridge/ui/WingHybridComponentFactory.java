/*
 * Turns a component model into an Android View for a layout area. generateComponentByParam copies
 * the model and tries newPluginView, which routes the component URL and loads a class by
 * reflection, named from the product, path and view mode. When that gives nothing, it falls back
 * to WingWebView. Both kinds must implement WingHybridComponentInterface, since the result is cast
 * to it to receive the copy. generateDsString uses the same path and view-mode helpers to build
 * data-service keys.
 */
package com.alibaba.android.wing.uibridge.ui;

import android.text.TextUtils;
import android.view.View;

import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.hybrid.layout.component.WingHybridComponentInterface;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridLayoutAreaModel;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridViewComponentModel;
import com.alibaba.android.wing.product.Render;
import com.alibaba.android.wing.product.Router;
import com.alibaba.android.wing.product.model.ProductURL;
import com.alibaba.android.wing.uibridge.ui.webview.WingWebView;
import com.alibaba.android.wing.util.UriUtils;
import com.alibaba.android.wing.util.log.WingLOG;

/**
 * Builds the view of a layout component: the native plugin class of the component's URL when
 * there is one, otherwise a {@link WingWebView}.
 */
public class WingHybridComponentFactory {

    private static final String TAG = "WingHybridComponentFactory";

    private static final String PLUGIN_PACKAGE = "com.alibaba.android.wing.hybrid.product.plugin.";

    /**
     * Returns the component view with its own copy of {@code model} set, completed with the area,
     * index, the product of {@code productURL}, and {@code componentType} when the model has no
     * type. The view registers itself on the page bus.
     *
     * @param priority the web view priority, 10000 for the default layer and 88888 for layers
     */
    public static View generateComponentByParam(WingContextImpl wingContextImpl, ProductURL productURL, int priority,
            WingHybridLayoutAreaModel.AreaType areaType, WingHybridViewComponentModel.ComponentType componentType,
            WingHybridViewComponentModel model, int index) {
        // Layout models are cached for the whole process and effects change a view's model in
        // place, so every view gets a copy.
        WingHybridViewComponentModel component = new WingHybridViewComponentModel();
        component.setUrl(model.getUrl());
        // The model's own type wins; componentType is only the fallback.
        component.setType(model.getType() == null ? componentType : model.getType());
        component.setHeight(model.getHeight());
        component.setParam(model.getParam());
        component.setDs(model.getDs());
        component.setLayerId(model.getLayerId());
        component.setAreaType(areaType);
        component.setIndex(index);
        // productURL must have a product, or this throws NullPointerException.
        component.setProductName(productURL.getProduct().name);

        View view = newPluginView(wingContextImpl, component, priority);
        if (view == null) {
            view = new WingWebView(wingContextImpl, priority);
        }
        ((WingHybridComponentInterface) view).setHybridViewModel(component);
        return view;
    }

    /**
     * The data-service key of a page, {@code <product>.<pages|modules>.<name>.<view_mode>}, as
     * Render builds it from the path and view mode.
     */
    public static String generateDsString(ProductURL productURL) {
        // paths[0] is empty because the path starts with '/', so paths[1] is pages or modules and
        // paths[2] the name. For example, /pages/detail with view_mode edit in product shop gives
        // shop.pages.detail.edit. A path with fewer than two segments throws
        // ArrayIndexOutOfBoundsException.
        String[] paths = simplePath(productURL).split("/");
        return productURL.getProduct().name + "." + paths[1] + "." + paths[2] + "." + viewMode(productURL);
    }

    /**
     * Creates {@code ...plugin.<product>.<path with / as .>.<view_mode>} for the component's
     * routed URL, or returns null when that class does not exist.
     */
    private static View newPluginView(WingContextImpl wingContextImpl, WingHybridViewComponentModel component,
            int priority) {
        // Without a URL there is no class name to derive, so the caller uses a web view.
        if (TextUtils.isEmpty(component.getUrl())) {
            return null;
        }
        // The configured URL is converted with the component's product name and then routed, so
        // the class name follows the routed path and view mode, not the raw URL.
        ProductURL url = Router.parse(UriUtils.convertUrlConfigToReal(component.getProductName(), component.getUrl()));
        if (url == null) {
            return null;
        }
        // For example, product shop, path /pages/detail and no view_mode give
        // ...plugin.shop.pages.detail.view. The path's leading '/' supplies the dot after the
        // product name.
        String className = PLUGIN_PACKAGE + url.getProduct().name + simplePath(url).replace('/', '.') + "."
                + viewMode(url);
        Class<?> pluginClass;
        try {
            // A missing class means the component has no plugin; it is not logged.
            pluginClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
        try {
            try {
                // The one-argument constructor is tried first. The (context, priority) form is
                // used only when it is absent, so priority reaches only plugins that declare that
                // form.
                return (View) pluginClass.getConstructor(WingContextImpl.class).newInstance(wingContextImpl);
            } catch (NoSuchMethodException e) {
                return (View) pluginClass.getConstructor(WingContextImpl.class, int.class).newInstance(wingContextImpl,
                        priority);
            }
        } catch (Exception e) {
            // Any other failure, including a class that is not a View, is logged and leads to the
            // web-view fallback.
            WingLOG.e(TAG, "Cannot create plugin view " + className, e);
            return null;
        }
    }

    private static String simplePath(ProductURL productURL) {
        String path = productURL.getSimplePath();
        // Drops one trailing '/', so /pages/detail/ and /pages/detail give the same keys and class
        // names.
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    private static String viewMode(ProductURL productURL) {
        String view = productURL.getParam(Render.VIEW_MODE);
        // A missing view_mode counts as 'view'.
        return view != null ? view : "view";
    }
}
