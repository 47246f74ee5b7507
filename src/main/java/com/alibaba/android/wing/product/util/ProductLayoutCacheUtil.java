/*
 * Fills the empty view slots of a ProductURL's Layout and leaves filled ones in place for reuse.
 * It walks every Layout.Type, builds a component model for each empty row and hands it to
 * WingHybridComponentFactory, which returns the view to store back in the row.
 */
package com.alibaba.android.wing.product.util;

import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridLayoutAreaModel;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridViewComponentModel;
import com.alibaba.android.wing.product.model.Layout;
import com.alibaba.android.wing.product.model.LayoutInfo;
import com.alibaba.android.wing.product.model.ProductURL;
import com.alibaba.android.wing.uibridge.ui.WingHybridComponentFactory;

/**
 * Builds the views of a three-row page and keeps each in its {@link LayoutInfo}, which the
 * ProductURL caches with its {@link Layout}.
 */
public class ProductLayoutCacheUtil {

    /**
     * Gives every row of the page's layout that has no view yet its component view: the native
     * plugin of the row's {@code url} if there is one, otherwise a web view (showing that url, or
     * the page itself when the row has none). Each view carries its component model (area header,
     * main or footer, layer "default", the page's parameters) and loads when the page's onLoad
     * message arrives.
     */
    public static void initProductLayout(WingContextImpl context, ProductURL productURL) {
        Layout layout = productURL.getLayout();
        if (layout == null) {
            return;
        }
        for (Layout.Type type : Layout.Type.values()) {
            LayoutInfo info = layout.get(type);
            // Rows that already hold a view are skipped, so calling this again on the same
            // ProductURL builds nothing new.
            if (info == null || info.getView() != null) {
                continue;
            }
            WingHybridViewComponentModel component = new WingHybridViewComponentModel();
            component.setUrl(info.getUrl());
            component.setLayerId("default");
            component.setParam(productURL.getParams());
            // Priority and index are both 0 here. The area comes from the row's Type by name, so
            // every Layout.Type name must also be an AreaType name or valueOf throws
            // IllegalArgumentException.
            info.setView(WingHybridComponentFactory.generateComponentByParam(context, productURL, 0,
                    WingHybridLayoutAreaModel.AreaType.valueOf(type.name()),
                    info.getType() == null ? WingHybridViewComponentModel.ComponentType.view : info.getType(),
                    component, 0));
        }
    }
}
