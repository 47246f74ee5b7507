/*
 * After render, collapses the effective area to zero height and renders a fixed top layer, keyed
 * by this handler's type, from the top layout's view at the model's first index. On each scroll
 * change it finds that layer view and passes the vertical scroll position to it so it can change
 * its background alpha. It never consumes scroll changes, so later handlers in the chain still
 * receive them.
 */
package com.alibaba.android.wing.hybrid.effect.impl;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.hybrid.effect.WingHybridEffectHandler;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridEffectModel;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridViewComponentModel;
import com.alibaba.android.wing.hybrid.product.plugin.detail.modules.header.view;
import com.alibaba.android.wing.product.model.ProductURL;
import com.alibaba.android.wing.uibridge.ui.WingHybridViewControl;

/*
 * 标题固定到页头的生效区域；当页头组件滚动时，控制标题组件的透明度
 */
public class FixedEffectHandler extends WingHybridEffectHandler {
    public static final String EFFECT_TYPE = "fixed";

    /**
     * Cached top-layer view, looked up lazily on scroll; while the layer does not exist yet it
     * stays null and the lookup repeats.
     */
    private view titleView;

    public FixedEffectHandler(WingHybridEffectModel effectModel, View effectiveArea, WingContextImpl wingContext) {
        super(effectModel, effectiveArea, wingContext);
    }

    @Override
    protected void processInitEffectAfterRender() {
        fixOnTop();
    }

    @Override
    protected boolean processOnScrollChanged(int l, int t, int oldl, int oldt) {
        if (titleView == null) {
            WingHybridViewControl control = wingContext.getWingHybridLayoutView();
            // The cast assumes the layer stored under "fixed" is a view instance, which fixOnTop's
            // rendering provides.
            titleView = (view) control.getLayer().get(EFFECT_TYPE);
        }

        if (titleView != null) {
            titleView.dynamicChangeBackgroundAlpha(t);
        }
        // Returns false so the scroll change keeps travelling down the chain.
        return false;
    }
    
    /*
     * 上固定布局
     */
    public void fixOnTop() {
        // Only the first index is used, and it must be a valid position in the top layout's view
        // list.
        int[] indexArray = effectModel.getIndex();
        if (wingContext == null) {
            return;
        }

        String key = EFFECT_TYPE;
        // Full width and zero height hide the effective area. This runs before the duplicate
        // check, so it is repeated on every call.
        effectiveArea.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

        WingHybridViewControl control = wingContext.getWingHybridLayoutView();
        if (control == null) {
            return;
        }
        // The layer map is keyed by the effect type, so an existing entry means the fixed top view
        // was already rendered.
        View layerView = control.getLayer().get(key);
        if (layerView != null) {
            // 重复初始化返回
            return;
        }

        ProductURL product = wingContext.curProductURL;

        // Follows the current product's hybrid layout to its top views and picks the one at the
        // model's first index.
        WingHybridViewComponentModel layerComponentModel = product.getHybridLayout().getTop().getViews().get(indexArray[0]);
        control.renderLayerFixedTop(key, product, layerComponentModel);
    }
}
