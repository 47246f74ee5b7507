/*
 * Builds a page's view layers from a ProductURL and routes back-key and resize events to them.
 * initProductURL picks one of three builds. With no URL it adds a bare web view. When the URL
 * carries a hybrid layout it adds top, center and bottom areas and an effect chain. Otherwise it
 * adds a header, main and footer layout. The hybrid build registers layer views by id in the layer
 * map; extra layers are rendered 500 ms later, moved below the screen by a translation, and
 * announced with an on-load message on the context's event bus. dispatchKeyEvent consults
 * layerModelCache, the registered system-key views and the context to decide who handles back,
 * while onSizeChanged infers keyboard changes from height changes.
 */
package com.alibaba.android.wing.uibridge.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.hybrid.effect.WingHybridEffectFactory;
import com.alibaba.android.wing.hybrid.effect.WingHybridEffectHandler;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridLifecycleMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridViewModel;
import com.alibaba.android.wing.hybrid.eventbus.message.impl.HybridOnLoadMessage;
import com.alibaba.android.wing.hybrid.layout.component.WingHybridComponentInterface;
import com.alibaba.android.wing.hybrid.layout.component.WingHybridLifecycleInterface;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridEffectModel;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridLayerModel;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridLayoutAreaModel;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridLayoutModel;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridViewComponentModel;
import com.alibaba.android.wing.product.Router;
import com.alibaba.android.wing.product.model.Layout;
import com.alibaba.android.wing.product.model.LayoutInfo;
import com.alibaba.android.wing.product.model.ProductURL;
import com.alibaba.android.wing.product.util.ProductLayoutCacheUtil;
import com.alibaba.android.wing.uibridge.ui.layout.WingHybridCenterScrollView;
import com.alibaba.android.wing.uibridge.ui.webview.WingWebView;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.UriUtils;
import com.alibaba.android.wing.util.WingConstants;
import com.alibaba.android.wing.util.log.WingLOG;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class WingHybridViewControl extends RelativeLayout implements WingHybridLifecycleInterface {

    private static final String TAG = "WingHybridViewControl";

    /**
     * Read once at class load and shared by every instance; initEachArea multiplies configured
     * component heights by it to get pixels.
     */
    private static final float density = Setting.getScreenDensity();

    /**
     * Static, so ids are unique across all instances until the counter wraps. The start is offset
     * by uptime, e.g. uptime 123456789 ms gives 123456789 % 10000 = 6789 and a first id of 96789.
     */
    private static AtomicInteger GLOBAL_VIEW_ID = new AtomicInteger(90000 + (int) (SystemClock.uptimeMillis() % 10000));

    // flag. 打开键盘和关闭键盘的时候需要计算高度
    public volatile boolean needCheckKeyboard = false;

    // 还有一点需要注意，在存在大量WebView系统按键无法捕捉，WebView拦截掉了
    public List<View> systemKeyCallbackList = new ArrayList<View>();

    /**
     * Layer views keyed by layer id. The hybrid build stores its main layer under "default", and
     * the renderLayer methods add the rest; the other initProductURL paths never put anything
     * here.
     */
    private Map<String, View> layer = Collections.synchronizedMap(new HashMap<String, View>());

    /**
     * Layer models keyed by their own id, filled through addLayerModel. dispatchKeyEvent scans
     * these to find a layer that claims the back key.
     */
    private Map<String, WingHybridLayerModel> layerModelCache = Collections.synchronizedMap(new HashMap<String, WingHybridLayerModel>());

    // 确保可用的引用
    private WingContextImpl wingContextImpl;

    /**
     * Every build and event method later dereferences wingContextImpl, so it must be non-null. The
     * transparent background lets whatever sits behind show through where no layer paints.
     */
    @SuppressLint({ "NewApi", "InlinedApi" })
    public WingHybridViewControl(WingContextImpl wingContextImpl, Context context) {
        super(context);

        this.setBackgroundColor(Color.TRANSPARENT);

        this.wingContextImpl = wingContextImpl;
    }

    /**
     * Returns the counter value from before the increment. Once it hands out 99999 or more, it
     * tries to reset the counter to 90000, but only if no other call has incremented it since. For
     * example, viewId 99999 leaves the counter at 100000, the compareAndSet succeeds, and the next
     * call returns 90000. If another thread got in first, the reset fails and a later call at
     * 99999 or above retries it.
     */
    public static int generateGlobalViewId() {
        int viewId = GLOBAL_VIEW_ID.getAndIncrement();
        if (viewId >= 99999) {
            // 到达上限后从90000重新循环。
            GLOBAL_VIEW_ID.compareAndSet(viewId + 1, 90000);
        }
        return viewId;
    }

    /**
     * 1： 没有productURL， 创建了一些列的布局属性，但是没有对应的布局
     * 2： 有productURL && 有hybridLayout
     * 3： 有productURL && 没有hybridLayout
     */
    public void initProductURL(ProductURL productURL) {
        // 1： 没有productURL， 创建了一些列的布局属性，但是没有对应的布局
        if (productURL == null) {
            // Without a URL the default layer holds a single wap-typed web view. This control is
            // added as a child but not recorded in the layer map.
            WingLayerViewControl control = new WingLayerViewControl(this, "default");
            this.addView(control, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            initWapLayoutComponents(control);
        } else if (productURL.isHybridLayout() && productURL.getHybridLayout() != null) { // has hybrid layout
            // This path creates, registers and attaches its own default control, so nothing is
            // added here.
            initHybridLayoutComponents(productURL);
        } else { // threeRow layout
            // Used both when the URL is not hybrid and when it is hybrid but has no layout model.
            WingLayerViewControl control = new WingLayerViewControl(this, "default");
            this.addView(control, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            initThreeRowLayoutComponents(productURL, control);
        }

    }

    private void initHybridLayoutComponents(final ProductURL productURL) {

        final WingHybridLayoutModel hybridLayout = productURL.getHybridLayout();

        // Priority passed to every component of the main layer; layers rendered later use 88888
        // instead.
        final int priority = 10000;

        WingLayerViewControl control = new WingLayerViewControl(this, "default");

        final WingLayerViewControl defaultControl = control;

        // Registering "default" first also makes the delayed loop below skip any layer entry keyed
        // "default", because that loop skips keys already present.
        layer.put("default", defaultControl);

        LayoutParams defaultLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        defaultLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        // initLayer swaps the center area for a scroll view, and this happens before the control
        // is attached to this view.
        initLayer(productURL, priority, hybridLayout, control, "default");

        this.addView(control, defaultLayoutParams);

        // Runs 500 ms after the default layer is attached. It stops if the context was destroyed
        // or the global context has been cleared in the meantime.
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (wingContextImpl.isDestroyed || null == Setting.getWingContext()) {
                    return;
                }
                // The cast depends on initLayer having made the center area a RelativeLayout whose
                // parent is the WingHybridCenterScrollView.
                WingHybridCenterScrollView centerScrollView = (WingHybridCenterScrollView) defaultControl
                        .getCenterArea().getParent();

                if (centerScrollView.getWingHybridEffectHandler() != null) {
                    centerScrollView.getWingHybridEffectHandler().initEffectAfterRender();
                }

                // A layer value may be a component model, which is rendered against this page's
                // URL, or a string URL, which is merged with productURL and then routed. Values of
                // any other type are ignored.
                if (hybridLayout.getLayer() != null) {
                    for (Map.Entry<String, Object> entry : hybridLayout.getLayer().entrySet()) {
                        if (layer.containsKey(entry.getKey())) {
                            continue;
                        }

                        Object layerObj = entry.getValue();

                        if (layerObj instanceof WingHybridViewComponentModel) {
                            WingHybridViewComponentModel whvcm = (WingHybridViewComponentModel) layerObj;
                            renderLayer(entry.getKey(), productURL, whvcm);
                        } else if (layerObj instanceof String) {
                            String layerURL = (String) layerObj;
                            layerURL = productURL.mergeURL(layerURL);
                            renderLayer(entry.getKey(), layerURL);
                        }

                    }
                }
            }
        }, 500);

    }

    @SuppressLint("NewApi")
    public void renderLayer(String layerId, String layerUrl) {
        // An empty URL or one that Router cannot parse adds nothing and posts no message.
        if (TextUtils.isEmpty(layerUrl)) {
            return;
        }

        String productName = wingContextImpl.curProduct.name;
        // The configured URL is resolved for the current product before parsing, so layerUrl may
        // be a config-form address.
        String reqURL = UriUtils.convertUrlConfigToReal(productName, layerUrl);
        ProductURL layerURL = Router.parse(reqURL);

        if (layerURL == null) {
            return;
        }

        LayoutParams layerLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The layer fills the parent, and the translation set after addView puts it one full
        // screen height below, so it stays off-screen until something translates it back.
        layerLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        View controlView;

        // A URL with its own hybrid layout gets a full layer control with top, center and bottom
        // areas. Any other URL is wrapped in a single view component that keeps the unresolved
        // layerUrl.
        if (layerURL.isHybridLayout() && layerURL.getHybridLayout() != null) {

            controlView = new WingLayerViewControl(this, layerId);
            initLayer(layerURL, 88888, layerURL.getHybridLayout(), (WingLayerViewControl) controlView, layerId);
        } else {
            // Change this to a view component
            WingHybridViewComponentModel component = new WingHybridViewComponentModel();
            component.setUrl(layerUrl);
            component.setLayerId(layerId);

            controlView = WingHybridComponentFactory.generateComponentByParam(wingContextImpl, layerURL, 88888, WingHybridLayoutAreaModel.AreaType.center,
                    WingHybridViewComponentModel.ComponentType.view, component, 0);
        }

        this.addView(controlView, layerLayout);
        controlView.setTranslationY(Setting.getScreenHeight());
        // put replaces the map entry for an id that is already used; the previously added view
        // stays a child of this layout.
        layer.put(layerId, controlView);

        HybridViewModel viewModel = new HybridViewModel();
        viewModel.setLayerId(layerId);

        // The view model carries only the layer id, and the message carries the parsed layer URL.
        HybridOnLoadMessage message = new HybridOnLoadMessage(viewModel, layerURL, null);
        wingContextImpl.postEventBusMessage(message);
    }

    @SuppressLint("NewApi")
    public void renderLayer(String layerId, ProductURL mainURL, WingHybridViewComponentModel whvcm) {
        LayoutParams layerLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layerLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        whvcm.setLayerId(layerId);

        View controlView = WingHybridComponentFactory.generateComponentByParam(wingContextImpl, mainURL, 88888, WingHybridLayoutAreaModel.AreaType.center,
                WingHybridViewComponentModel.ComponentType.view, whvcm, 0);

        this.addView(controlView, layerLayout);
        controlView.setTranslationY(Setting.getScreenHeight());
        layer.put(layerId, controlView);

        HybridViewModel viewModel = new HybridViewModel();
        viewModel.setLayerId(layerId);

        HybridOnLoadMessage message = new HybridOnLoadMessage(viewModel, mainURL, null);
        wingContextImpl.postEventBusMessage(message);
    }

    @SuppressLint("NewApi")
    public void renderLayerFixedTop(String layerId, ProductURL mainURL, WingHybridViewComponentModel whvcm) {
        // Fixed at 200 raw pixels, with no density scaling, and aligned to the top. It is not
        // translated off-screen.
        LayoutParams layerLayout = new LayoutParams(LayoutParams.MATCH_PARENT, 200);
        layerLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        whvcm.setLayerId(layerId);

        View controlView = WingHybridComponentFactory.generateComponentByParam(wingContextImpl, mainURL, 88888, WingHybridLayoutAreaModel.AreaType.center,
                WingHybridViewComponentModel.ComponentType.view, whvcm, 0);

        // The component goes inside the default layer rather than this root. This needs a
        // "default" entry that is a RelativeLayout, and only the hybrid build of initProductURL
        // stores one, so other builds get null here.
        RelativeLayout rl = (RelativeLayout) getLayer().get("default");
        rl.addView(controlView, layerLayout);
        layer.put(layerId, controlView);

        HybridViewModel viewModel = new HybridViewModel();
        viewModel.setLayerId(layerId);

        HybridOnLoadMessage message = new HybridOnLoadMessage(viewModel, mainURL, null);
        wingContextImpl.postEventBusMessage(message);
    }

    @SuppressLint("NewApi")
    private void initLayer(ProductURL productURL, int priority, WingHybridLayoutModel defaultLayout, WingLayerViewControl control, String layerId) {
        // 5. create top effect
        WingHybridEffectHandler topEffectHandler = null;
        // Each top effect overwrites topEffectHandler, so only the handler from the last effect in
        // the list is kept. For example, effects [A, B] keep B's handler, or null if B produced
        // none.
        WingHybridLayoutAreaModel top = defaultLayout.getTop();

        if (top != null) {
            List<WingHybridEffectModel> topEffects = top.getEffects();
            if (topEffects != null) {
                for (WingHybridEffectModel effect : topEffects) {
                    topEffectHandler = WingHybridEffectFactory.generate(effect, control.getTopArea(), wingContextImpl);
                }
            }
        }

        // top
        if (topEffectHandler == null) {
            // Top components are created here only when no top effect handler was produced.
            initEachArea(productURL, priority, top, control, WingHybridLayoutAreaModel.AreaType.top, layerId);
        }

        // 6. create center effect
        WingHybridEffectHandler lastEffect = null;
        WingHybridLayoutAreaModel center = defaultLayout.getCenter();
        // center is dereferenced without a null check, so every hybrid layout must define a center
        // area.
        List<WingHybridEffectModel> effects = center.getEffects();
        WingHybridCenterScrollView wingHybridCenterScrollView = new WingHybridCenterScrollView(wingContextImpl);

        wingHybridCenterScrollView.setId(generateGlobalViewId());
        // 6.1 don't forget change the real view status
        control.setCenterArea(wingHybridCenterScrollView);

        if (effects != null) {
            // Each new handler points to the one before it, so lastEffect ends as the head of a
            // reversed chain. For example, effects [A, B, C] give C → B → A, and null handlers are
            // skipped.
            for (WingHybridEffectModel effect : effects) {
                WingHybridEffectHandler generateEffectHandler = WingHybridEffectFactory.generate(effect, wingHybridCenterScrollView, wingContextImpl);
                if (generateEffectHandler != null) {
                    if (lastEffect == null) {
                        lastEffect = generateEffectHandler;
                    } else {
                        generateEffectHandler.setNextEffect(lastEffect);
                        lastEffect = generateEffectHandler;
                    }
                }
            }
        }

        // The top handler goes in front of the centre chain, e.g. T → C → B → A.
        if (topEffectHandler != null) {
            topEffectHandler.setNextEffect(lastEffect);
            lastEffect = topEffectHandler;
        }

        wingHybridCenterScrollView.setWingHybridEffectHandler(lastEffect);

        // This assumes the layer control's child at index 2 is the center placeholder. Its layout
        // params are taken before removal so the scroll view takes the same position and rules.
        LayoutParams params = (LayoutParams) control.getChildAt(2).getLayoutParams();
        control.removeViewAt(2);
        // 需要保存好参数，再把centerArea去掉，添加进scrollView之后再添加回去
        control.addView(wingHybridCenterScrollView, params);

        // A fresh transparent area becomes the center area inside the scroll view. Its
        // WRAP_CONTENT height lets content grow past the viewport, and its parent being the scroll
        // view is what the delayed cast relies on.
        RelativeLayout tempCenterArea = new RelativeLayout(control.getCenterArea().getContext());
        tempCenterArea.setBackgroundColor(Color.TRANSPARENT);
        control.setCenterArea(tempCenterArea);

        wingHybridCenterScrollView.addView(tempCenterArea, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // center
        initEachArea(productURL, priority, center, control, WingHybridLayoutAreaModel.AreaType.center, layerId);

        // 7. bottom
        WingHybridLayoutAreaModel bottom = defaultLayout.getBottom();

        initEachArea(productURL, priority, bottom, control, WingHybridLayoutAreaModel.AreaType.bottom, layerId);

        // 8. special center area
        if (lastEffect != null) {
            // Called on the chain head, which is the top handler when one exists, and only after
            // all three areas are built.
            lastEffect.initEffectBeforeRender();
        }
    }

    @SuppressLint("NewApi")
    private void initEachArea(ProductURL productURL, int priority, WingHybridLayoutAreaModel areaModel, WingLayerViewControl control,
            WingHybridLayoutAreaModel.AreaType areaType, String layerId) {

        // Any area type other than top, center or bottom returns without changes.
        RelativeLayout area;
        if (areaType.equals(WingHybridLayoutAreaModel.AreaType.top)) {
            area = control.getTopArea();
        } else if (areaType.equals(WingHybridLayoutAreaModel.AreaType.center)) {
            area = (RelativeLayout) control.getCenterArea();
        } else if (areaType.equals(WingHybridLayoutAreaModel.AreaType.bottom)) {
            area = control.getBottomArea();
        } else {
            return;
        }

        if (areaModel != null && areaModel.getViews() != null) {
            boolean isTransparent = false;
            List<WingHybridViewComponentModel> views = areaModel.getViews();

            int lastComponentId = -1;
            int viewId;

            // Components are stacked in list order. Each one after the first gets a BELOW rule
            // pointing at the id of the one before it, and the first has no vertical rule.
            for (int i = 0; i < views.size(); i++) {
                WingHybridViewComponentModel component = views.get(i);
                component.setLayerId(layerId);
                View wingHybridComponent = WingHybridComponentFactory.generateComponentByParam(wingContextImpl, productURL, priority, areaType,
                        WingHybridViewComponentModel.ComponentType.view, component, i);

                // 任何一块儿是透明都是透明的
                if (wingHybridComponent instanceof WingHybridComponentInterface) {
                    WingHybridComponentInterface whci = (WingHybridComponentInterface) wingHybridComponent;
                    if (whci.isTransparent()) {
                        isTransparent = true;
                    }
                }

                // TOP 和 Left两边距离不定，所以，顶部和底部需要重新计算高度
                LayoutParams params;
                // Heights are chosen in this order: a configured height times density (for example
                // 48 at density 3.0 gives 144 px), then the component's own params, then the
                // area's current height for center, then the default rect's height, then 0.
                if (component.getHeight() > 0) {
                    params = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (component.getHeight() * density));
                } else if (wingHybridComponent.getLayoutParams() != null) {
                    ViewGroup.LayoutParams layoutParams = wingHybridComponent.getLayoutParams();

                    params = new LayoutParams(layoutParams.width, layoutParams.height);
                } else if (WingHybridLayoutAreaModel.AreaType.center.equals(areaType)) {
                    params = new LayoutParams(LayoutParams.MATCH_PARENT, area.getHeight());
                } else {
                    if (wingHybridComponent instanceof WingHybridComponentInterface) {
                        WingHybridComponentInterface whci = (WingHybridComponentInterface) wingHybridComponent;
                        if (whci.getDefaultRect() != null) {
                            Rect defaultRect = whci.getDefaultRect();
                            params = new LayoutParams(LayoutParams.MATCH_PARENT, defaultRect.height());
                        } else {
                            params = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
                        }
                    } else {
                        params = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
                    }
                }

                // If a BELOW anchor is absent, the view aligns to the parent instead.
                params.alignWithParent = true;

                viewId = generateGlobalViewId();

                // The rule is added to params after addView, but it is the same params object, so
                // it takes effect at the next layout.
                area.addView(wingHybridComponent, params);

                wingHybridComponent.setId(viewId);

                if (i > 0) {
                    params.addRule(RelativeLayout.BELOW, lastComponentId);
                }

                lastComponentId = viewId;
            }

            // The flag is local to one call, and the background is never reset to transparent. Any
            // single area with no transparent component therefore turns the whole layer white.
            if (!isTransparent) {
                control.setBackgroundColor(Color.WHITE);
            }

        } else {
            // INVISIBLE rather than GONE, so the empty area keeps its layout space.
            area.setVisibility(View.INVISIBLE);
        }
    }

    private void initThreeRowLayoutComponents(ProductURL productURL, WingLayerViewControl control) {
        // An onDestroy lifecycle message with a null payload is posted on the event bus before
        // anything is built.
        wingContextImpl.postEventBusMessage(new HybridLifecycleMessage(HybridLifecycleMessage.LifecycleType.onDestroy, null));

        // With no layout this builds a view-typed web view that carries the URL params, product
        // name and "default" layer id, unlike the wap build.
        if (productURL.getLayout() == null) {
            // 6.完全初始化一个WebView(Raw接口使用),但是需要识别出来，这是一个网页应用
            WingWebView view = new WingWebView(wingContextImpl, 0);

            // 7.创建系统组件，在View上面打了Model的标签（后面的操作都要利用这里标签）
            WingHybridViewComponentModel wingHybridViewComponent = new WingHybridViewComponentModel();
            wingHybridViewComponent.setAreaType(WingHybridLayoutAreaModel.AreaType.main);
            wingHybridViewComponent.setType(WingHybridViewComponentModel.ComponentType.view);
            wingHybridViewComponent.setParam(productURL.getParams());
            wingHybridViewComponent.setProductName(productURL.getProduct().name);
            wingHybridViewComponent.setLayerId("default");
            view.setHybridViewModel(wingHybridViewComponent);

            control.getCenterArea().addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            wingContextImpl.setWebView(view);

        } else {
            // This local shadows the static field but reads the same source.
            float density = Setting.getScreenDensity();
            // load the product info
            ProductLayoutCacheUtil.initProductLayout(wingContextImpl, productURL);

            Layout layout = productURL.getLayout();
            // 1. header（同步代码）
            LayoutInfo header = layout.getHeader();
            if (header != null && header.getView() != null) {
                control.getTopArea().addView(header.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            }

            // 2. main（可能没有配置Main这一配置属性）
            View mainView;
            // Main is optional. A WingWebView main becomes the context's web view, and a header
            // that implements the web view effect handler is wired to it.
            if (layout.getMain() != null && (mainView = layout.getMain().getView()) != null) {

                control.getCenterArea().addView(mainView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                if (mainView instanceof WingWebView) {
                    WingWebView view = (WingWebView) mainView;
                    if (header != null && header.getView() != null && header.getView() instanceof WingWebView.WingWebViewEffectHandler) {
                        view.setWingWebViewEffectHandler((WingWebView.WingWebViewEffectHandler) header.getView());
                    }

                    wingContextImpl.setWebView(view);
                }
            }

            // 3. footer
            LayoutInfo footer = layout.getFooter();
            if (footer != null && footer.getView() != null) {
                // Only the footer height is density-scaled; the header wraps its content and main
                // fills the center.
                control.getBottomArea().addView(footer.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, (int) (footer.getHeight() * density)));
            }

        }
    }

    /**
     * Unlike the three-row fallback, the model is typed wap and gets no params, product name or
     * layer id.
     */
    private void initWapLayoutComponents(WingLayerViewControl control) {
        // 6.完全初始化一个WebView(Raw接口使用),但是需要识别出来，这是一个网页应用
        WingWebView view = new WingWebView(wingContextImpl, 0);

        // 7.创建系统组件，在View上面打了Model的标签（后面的操作都要利用这里标签）
        WingHybridViewComponentModel wingHybridViewComponent = new WingHybridViewComponentModel();
        wingHybridViewComponent.setAreaType(WingHybridLayoutAreaModel.AreaType.main);
        wingHybridViewComponent.setType(WingHybridViewComponentModel.ComponentType.wap);
        view.setHybridViewModel(wingHybridViewComponent);

        control.getCenterArea().addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        wingContextImpl.setWebView(view);
    }

    // 处理返回信息的最优方式，只处理 Back 事件。
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only back-key UP gets the branching below; other keys and actions drop through to the
        // checks at the end.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // While loading, neither branch returns, so the UP event still reaches the final
                // super.dispatchKeyEvent. For example, 3200 ms since beginLoadingTime finishes the
                // activity, while 1500 ms only sets NEED_FIRE_BACK, which stays true on repeated
                // presses.
                if (wingContextImpl.isLoading()) {
                    long time = SystemClock.uptimeMillis() - wingContextImpl.beginLoadingTime;
                    // 加载超过 3 秒时直接关闭当前页面，否则记下待处理的返回事件。
                    if (time > 3000L) {
                        Activity activity = wingContextImpl.getActivity();
                        if (activity != null) {
                            activity.finish();
                        }
                    } else {
                        wingContextImpl.NEED_FIRE_BACK.compareAndSet(false, true);
                    }
                } else {
                    // If the press closed the keyboard, that is all it does, and false is
                    // returned.
                    boolean hideKeyboard = wingContextImpl.hideKeyboard();
                    if (!hideKeyboard) {
                        // 有一点是需要注意的，如果层中的View 拦截掉返回键的事件之后，
                        // 权限优先于弹框关闭
                        boolean layerCanBackKey = false;
                        // The first model in map iteration order with onKeyback set wins. The map
                        // is a HashMap, so with several such layers which one closes is not fixed.
                        // Either way the method returns false afterwards.
                        for (Map.Entry<String, WingHybridLayerModel> entry : layerModelCache.entrySet()) {
                            WingHybridLayerModel layerModel = entry.getValue();
                            if (layerModel.onKeyback) {
                                layerCanBackKey = true;
                                // 直接关闭。
                                if (layerModel.sendCloseMessage) {
                                    WingHybridLayerFactory.sendCloseMessage(entry.getKey());
                                } else {
                                    WingHybridLayerFactory.hide(entry.getKey());
                                }

                                break;
                            }
                        }

                        if (!layerCanBackKey) {
                            // Children get the event first. If none handles it, every registered
                            // system-key view is offered it without stopping at the first true,
                            // and any true result consumes it.
                            if (!super.dispatchKeyEvent(event)) {
                                boolean systemCallBack = false;
                                for (View view : systemKeyCallbackList) {
                                    boolean tempResult = view.dispatchKeyEvent(event);
                                    if (tempResult) {
                                        systemCallBack = true;
                                    }
                                }

                                if (!systemCallBack) {
                                    // 同时，当前没有弹窗，当前直接检查当前链表，从上到下发送事件。
                                    return wingContextImpl.onDispatchBackKeyEvent(event);
                                } else {
                                    return true;
                                }
                            } else {
                                return true;
                            }
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            }
        }
        // Back DOWN is always swallowed here, so children only ever see back UP, and only through
        // the paths above.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // 什么操作也不做。拦截掉这个事件
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onEventMainThread(HybridLifecycleMessage message) {

    }

    public boolean addSystemKeyCallback(View object) {
        // Duplicates are allowed; a view added twice is dispatched the event twice.
        return systemKeyCallbackList.add(object);
    }

    public boolean removeSystemKeyCallback(Object object) {
        // Removes one occurrence, matched with equals.
        return systemKeyCallbackList.remove(object);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // obtain if keyboard is open
        if (needCheckKeyboard) {
            if (WingConstants.isDebug) {
                WingLOG.d(TAG, "size:" + w + " " + h + " " + oldw + " " + oldh);
            }

            boolean isKeyboardOpenOld = wingContextImpl.isKeyboardOpen;

            // A shrinking height counts as the keyboard opening and a growing one as closing. For
            // example, 1920 to 1100 sets it open. Equal heights leave the flag unchanged, and the
            // hide time is wall-clock milliseconds.
            if (oldh > h) {
                wingContextImpl.isKeyboardOpen = true;
            } else if (oldh < h) {
                wingContextImpl.isKeyboardOpen = false;
                wingContextImpl.keyboardHideTime = System.currentTimeMillis();
            }

            // Listeners run only on an actual change of state, not on every resize.
            if (isKeyboardOpenOld != wingContextImpl.isKeyboardOpen) {
                onKeyboardChange();
            }
        }

        // The superclass call runs whether or not the check is enabled.
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void onKeyboardChange() {
        // Only layer controls that are currently VISIBLE are notified; plain component layers are
        // skipped.
        Iterator<Map.Entry<String, View>> iter = layer.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, View> entry = iter.next();
            if (entry.getValue() instanceof WingLayerViewControl) {
                // 增加一个必要的检测
                WingLayerViewControl layerViewControl = (WingLayerViewControl) entry.getValue();
                if (layerViewControl.getVisibility() == View.VISIBLE) {
                    layerViewControl.onKeyboardChanged();
                }
            }
        }
    }

    public Map<String, View> getLayer() {
        // Returns the live synchronized map, so callers' changes affect this view's layer
        // tracking.
        return layer;
    }

    public WingHybridLayerModel getLayerModel(String id) {
        return layerModelCache.get(id);
    }

    public void addLayerModel(WingHybridLayerModel layerModel) {
        // A model with an id that is already used replaces the earlier one.
        layerModelCache.put(layerModel.getId(), layerModel);
    }

    public WingHybridLayerModel removeLayerModel(String id) {
        return layerModelCache.remove(id);
    }

    public void destroy() {
        // Only the three collections are cleared; child views stay attached.
        systemKeyCallbackList.clear();
        layer.clear();
        layerModelCache.clear();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The incoming state is ignored, and the superclass is given a state freshly saved from
        // this view instead.
        super.onRestoreInstanceState(super.onSaveInstanceState());
    }

    public WingContextImpl getWingContextImpl() {
        return wingContextImpl;
    }
}
