/*
 * Opens and closes hybrid layers: views rendered by the active context's WingHybridViewControl and
 * stacked over their parent above a touch-catching mask. open reuses or renders the view. show
 * then derives start and end offsets from the layer's align value in initAlign, adds the mask, and
 * moves the layer from Status HIDE through OPENING to SHOW. hide acts only on a layer in SHOW: it
 * moves it to CLOSING, plays the hide animations and, when they end, unregisters it and either
 * discards the view or keeps it invisible for reuse. refresh and sendCloseMessage touch no views;
 * they post event-bus messages for the layer id.
 */
package com.alibaba.android.wing.uibridge.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridLifecycleMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.HybridViewModel;
import com.alibaba.android.wing.hybrid.eventbus.message.impl.HybridEventMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.impl.HybridLayerMessage;
import com.alibaba.android.wing.hybrid.eventbus.message.impl.HybridOnLoadMessage;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridAnimConfigModel;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridLayerAnimModel;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridLayerModel;
import com.alibaba.android.wing.product.Render;
import com.alibaba.android.wing.util.Setting;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示浮层实现类
 */
public class WingHybridLayerFactory {

    public static void open(WingHybridLayerModel layerModel){
        WingContextImpl wingContext = Setting.getWingContext();
        if(wingContext == null){
            return;
        }
        WingHybridViewControl wingHybridLayoutView = wingContext.getWingHybridLayoutView();

        //浮层已存在
        if(wingHybridLayoutView.getLayerModel(layerModel.id)!=null){
            return;
        }
        View view = wingHybridLayoutView.getLayer().get(layerModel.getId());
        //view不存在或者不需要缓存，则重新渲染
        if(view==null || !layerModel.isSingle()) {
            Render.DS_CACHE.clear();
            wingHybridLayoutView.renderLayer(layerModel.getId(),layerModel.url);
            view = wingHybridLayoutView.getLayer().get(layerModel.getId());
        }
        // If rendering produced no view, the call ends quietly and nothing is registered.
        if(view!=null){
            layerModel.setView(view);
            show(layerModel);
            wingHybridLayoutView.addLayerModel(layerModel);
        }

    }

    @SuppressLint("NewApi")
    private static void show(final WingHybridLayerModel layerModel) {
        // Only a hidden layer can be opened; the status check prevents a second show animation on
        // the same model.
        if (layerModel.getStatus() != WingHybridLayerModel.Status.HIDE) {
            return;
        }
        layerModel.setStatus(WingHybridLayerModel.Status.OPENING);
        ViewGroup parent = (ViewGroup) layerModel.getView().getParent();
        layerModel.init(parent);
        WingHybridLayerAnimModel anim = layerModel.getAnim();
        initAlign(layerModel, parent, anim);
        initMask(layerModel,parent);
        final View targetView = layerModel.getView();
        // initMask has just added the mask as the parent's top child, so the layer is brought in
        // front of it afterwards; otherwise the mask would cover the layer and take its touches.
        layerModel.getView().bringToFront();
        if(targetView.getVisibility()!=View.VISIBLE) {
            targetView.setVisibility(View.VISIBLE);
        }

        // Height is always taken from the model but width only when it is positive, so a width of
        // 0 keeps the view's existing width.
        targetView.getLayoutParams().height = layerModel.height;
        if (layerModel.width > 0) {
            targetView.getLayoutParams().width = layerModel.width;
        }
        // The start offsets are applied before the layout pass, so the view does not show a frame
        // at its resting place before the animation begins.
        if(anim.show.translationX!=null) {
            targetView.setTranslationX(anim.show.translationX.begin);
        }
        if(anim.show.translationY !=null) {
            targetView.setTranslationY(anim.show.translationY.begin);
        }
        targetView.getRootView().requestLayout();
        layerModel.getView().getRootView().postInvalidate();

        AnimatorSet set = new AnimatorSet();

        List<Animator> list = new ArrayList<Animator>();
        initAnimConfig(layerModel, anim, list, anim.show.alpha, "alpha", true);
        initAnimConfig(layerModel, anim, list, anim.show.scaleX, "scaleX", true);
        initAnimConfig(layerModel, anim, list, anim.show.scaleY, "scaleY", true);
        initAnimConfig(layerModel, anim, list, anim.show.translationX, "translationX", true);
        initAnimConfig(layerModel, anim, list, anim.show.translationY, "translationY", true);
        // All configured properties animate together over showDuration, and the status becomes
        // SHOW only at the end, so hide is ignored while the layer is opening.
        set.playTogether(list);
        set.setDuration(anim.showDuration);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                layerModel.setStatus(WingHybridLayerModel.Status.SHOW);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        set.start();
    }

    @SuppressLint("NewApi")
    private static void initAlign(WingHybridLayerModel layerModel, ViewGroup parent, WingHybridLayerAnimModel anim) {
        int height = layerModel.height;
        int parentHeight = parent.getHeight();
        View targetView = layerModel.getView();
        // The align value picks how the offsets are derived; any other value leaves the anim model
        // as it was configured.
        if (layerModel.getAlign().equals("center")) {
            if (targetView.getTranslationY() != 0) {
                targetView.setTranslationY(0);
            }
            RelativeLayout.LayoutParams layerLayout = (RelativeLayout.LayoutParams) targetView.getLayoutParams();
            // Center layers need a full-size, centered layout, so the params are replaced only
            // when one of those three settings differs.
            if (layerLayout.width != ViewGroup.LayoutParams.MATCH_PARENT || layerLayout.height != ViewGroup.LayoutParams.MATCH_PARENT || layerLayout.getRules()[RelativeLayout.CENTER_IN_PARENT] != RelativeLayout.TRUE) {
                layerLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layerLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
                targetView.setLayoutParams(layerLayout);
            }
            if (anim.show.alpha == null) {
                anim.show.alpha = new WingHybridAnimConfigModel();
            }
            if (anim.hide.alpha == null) {
                anim.hide.alpha = new WingHybridAnimConfigModel();
                anim.hide.alpha.begin = 1;
                anim.hide.alpha.end = 0;
            }
            // A showDuration of 0 makes the show animators jump straight to their end values, so
            // the drop from half a screen above is not seen.
            anim.show.translationY = new WingHybridAnimConfigModel();
            anim.show.translationY.begin = -Setting.getScreenHeight() / 2;
            anim.show.translationY.end = 0;
            anim.showDuration = 0;
        } else if (layerModel.getAlign().equals("bottom")) {
            if (anim.show.translationY == null) {
                anim.show.translationY = new WingHybridAnimConfigModel();
            }
            // For a bottom layer, the layer starts one own height lower and slides up: height 600
            // gives translationY 600 to 0, and hide runs the reverse.
            anim.show.translationY.begin = height;
            anim.show.translationY.end = 0;
            if (anim.hide.translationY == null) {
                anim.hide.translationY = new WingHybridAnimConfigModel();
            }
            anim.hide.translationY.begin = 0;
            anim.hide.translationY.end = height;
        } else if (layerModel.getAlign().equals("top")) {
            if (anim.show.translationY == null) {
                anim.show.translationY = new WingHybridAnimConfigModel();
            }

            // For a top layer, offsets are relative to the view's laid-out position: with parent
            // height 1920 and layer height 600, show moves translationY from -1920 to -1320 and
            // hide moves it from -1320 back to -1920.
            anim.show.translationY.begin = -parentHeight;
            anim.show.translationY.end = height - parentHeight;

            if (anim.hide.translationY == null) {
                anim.hide.translationY = new WingHybridAnimConfigModel();
            }
            anim.hide.translationY.begin = height - parentHeight;
            anim.hide.translationY.end = -parentHeight;
        } else if (layerModel.getAlign().equals("position")) {
            int x = 0;
            if (layerModel.x > 0) {
                x = layerModel.x;
            }
            // For a positioned layer, begin and end are equal, so no translation animates and the
            // layer is only placed: y 100, height 600 and parent height 1920 give -1220. A
            // negative x is treated as 0.
            int y = layerModel.y + height - parentHeight;
            anim.show.translationX = new WingHybridAnimConfigModel();
            anim.show.translationY = new WingHybridAnimConfigModel();

            anim.show.translationX.begin = x;
            anim.show.translationX.end = x;
            anim.show.translationY.begin = y;
            anim.show.translationY.end = y;
            anim.hide.translationX = new WingHybridAnimConfigModel();
            anim.hide.translationY = new WingHybridAnimConfigModel();
            anim.hide.translationX.begin = x;
            anim.hide.translationX.end = x;
            anim.hide.translationY.begin = y;
            anim.hide.translationY.end = y;
            // A pivotX or pivotY above 0 is a percentage turned into pixels, so pivotX 50 in a
            // 1080-wide parent gives 540. A non-positive pivotX means the parent's full width, and
            // the converted values are written back into the model.
            if (anim.pivotX > 0) {
                anim.pivotX = parent.getWidth() * anim.pivotX / 100;
            } else {
                anim.pivotX = parent.getWidth();
            }
            if (anim.pivotY > 0) {
                anim.pivotY = layerModel.height * anim.pivotY / 100;
            }

            targetView.setPivotX(anim.pivotX);
            targetView.setPivotY(anim.pivotY);

            // 添加默认的透明度和缩放动画属性
            layerModel.anim.show.alpha = new WingHybridAnimConfigModel();
            layerModel.anim.show.scaleX = new WingHybridAnimConfigModel();
            layerModel.anim.show.scaleY = new WingHybridAnimConfigModel();
            // Hide shrinks and fades from 1 to 0 around that pivot, while the show models are
            // created fresh through the no-argument constructor.
            layerModel.anim.hide.alpha = new WingHybridAnimConfigModel(1, 0);
            layerModel.anim.hide.scaleX = new WingHybridAnimConfigModel(1, 0);
            layerModel.anim.hide.scaleY = new WingHybridAnimConfigModel(1, 0);
        }
    }

    private static void initMask(final WingHybridLayerModel layerModel,ViewGroup parent) {
        // The mask fills the parent behind the layer; it claims every touch so views beneath get
        // none, and it leaves key events unhandled.
        RelativeLayout maskView = new RelativeLayout(layerModel.getView().getContext()) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                return false;
            }

            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                // On release with hideOnTouch set, the layer is closed either directly through
                // hide or, when sendCloseMessage is set, by posting a close event and leaving the
                // closing to whatever handles it.
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    if (layerModel.hideOnTouch) {
                        if (layerModel.sendCloseMessage) {
                            sendCloseMessage(layerModel.getId());
                        } else {
                            hide(layerModel.getId());
                        }
                    }

                }
                return true;
            }
        };
        if (layerModel.needMask) {
            maskView.setBackgroundColor(0x7f000000);
        } else {
            maskView.setBackgroundColor(Color.TRANSPARENT);
        }
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.addRule(RelativeLayout.CENTER_IN_PARENT);
        parent.addView(maskView, layout);
        layerModel.setMaskView(maskView);
    }

    @TargetApi(11)
    private static void initAnimConfig(final WingHybridLayerModel layerModel, WingHybridLayerAnimModel anim, List<Animator> list, WingHybridAnimConfigModel model, String propertyName, boolean isShow) {
        // Missing models, and models whose begin equals end, add no animator, so only properties
        // that actually change are animated.
        if (model == null || Float.compare(model.begin, model.end) == 0) {
            return;
        }
        list.add(ObjectAnimator.ofFloat(layerModel.getView(), propertyName, new float[]{model.begin, model.end}));
    }

    @TargetApi(11)
    public static void hide(final String layerId) {
        final WingContextImpl wingContext = Setting.getWingContext();
        if(wingContext == null){
            return;
        }
        final WingHybridViewControl wingHybridLayoutView = wingContext.getWingHybridLayoutView();
        final WingHybridLayerModel layerModel = wingHybridLayoutView.getLayerModel(layerId);
        // Unknown ids, layers without an anim model and layers that are not fully shown are
        // ignored, so an opening or already closing layer cannot be hidden.
        if (layerModel == null || layerModel.anim == null) {
            return;
        }
        if (layerModel.getStatus() != WingHybridLayerModel.Status.SHOW) {
            return;
        }
        layerModel.setStatus(WingHybridLayerModel.Status.CLOSING);
        WingHybridLayerAnimModel anim = layerModel.getAnim();
        AnimatorSet set = new AnimatorSet();
        List<Animator> lis = new ArrayList<Animator>();
        initAnimConfig(layerModel, anim, lis, anim.hide.alpha, "alpha", false);
        initAnimConfig(layerModel, anim, lis, anim.hide.scaleX, "scaleX", false);
        initAnimConfig(layerModel, anim, lis, anim.hide.scaleY, "scaleY", false);
        initAnimConfig(layerModel, anim, lis, anim.hide.translationX, "translationX", false);
        initAnimConfig(layerModel, anim, lis, anim.hide.translationY, "translationY", false);
        // The mask fades out with the layer only when it is drawn as a dim backdrop.
        if (layerModel.needMask) {
            lis.add(ObjectAnimator.ofFloat(layerModel.getMaskView(), "alpha", new float[]{1f, 0f}));
        }

        set.playTogether(lis);

        set.setDuration(layerModel.anim.hideDuration);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Once the context is destroyed, the end callback does no cleanup.
                if (wingContext.isDestroyed) {
                    return;
                }
                wingHybridLayoutView.removeLayerModel(layerModel.getId());
                // A non-single layer is discarded: its mask and view are removed, its cached view
                // is dropped so the next open renders it again, and an onDestroy lifecycle message
                // is posted; errors thrown there are swallowed.
                if(!layerModel.isSingle){
                    if(layerModel.getMaskView() != null){
                        ((ViewGroup) layerModel.getView().getParent()).removeView(layerModel.getMaskView());
                    }
                    wingHybridLayoutView.getLayer().remove(layerModel.getId());
                    try {
                        wingHybridLayoutView.removeView(layerModel.getView());
                        WingContextImpl.postOnActiveWingContext(new HybridLifecycleMessage(HybridLifecycleMessage.LifecycleType.onDestroy, layerModel.getId()));
                    } catch (Throwable e) {
                    }
                }else{
                    ((ViewGroup) layerModel.getView().getParent()).removeView(layerModel.getMaskView());
                    // A single layer keeps its view in the layer map, only made invisible, so open
                    // can show it again without rendering; its mask is removed here and a new one
                    // is added on the next show.
                    layerModel.getView().setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        set.start();
    }

    /**
     * 重载浮层 onload 调用重载 web 方法
     *
     * @param layerId
     */
    public static void refresh(String layerId) {
        WingContextImpl wingContext = Setting.getWingContext();
        if(wingContext==null){
            return;
        }
        HybridViewModel viewModel = new HybridViewModel();
        viewModel.setLayerId(layerId);
        // Posts an onload message that carries the layer id and the context's current product URL;
        // the reload itself happens in whatever handles that message.
        HybridOnLoadMessage message = new HybridOnLoadMessage(viewModel, wingContext.curProductURL, null);
        wingContext.postEventBusMessage(message);
    }

    public static void sendCloseMessage(String layerId) {
        WingContextImpl wingContext = Setting.getWingContext();
        if(wingContext==null){
            return;
        }
        HybridViewModel viewModel = new HybridViewModel();
        viewModel.setLayerId(layerId);
        // The close event is named _wingLayerMessage.close and carries the id as JSON, so layer
        // abc gives {"layerId":"abc"}.
        wingContext.postEventBusMessage(new HybridLayerMessage(viewModel, new HybridEventMessage("_wingLayerMessage.close", -1, "{\"layerId\":\"" + layerId + "\"}", null)));
    }
}
