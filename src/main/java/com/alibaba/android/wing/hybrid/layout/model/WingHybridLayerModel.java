/*
 * Configuration for a floating layer: its source url and id, size and offset with their unit,
 * alignment, and animation settings. It also covers touch, back-key and mask behavior, a status,
 * and the layer's view and mask view at runtime. init converts the configured size and offsets
 * into pixels once, using the parent's size for percent units or the screen density otherwise. The
 * getters return the raw values before that call and the converted values after it. The other
 * fields are plain data, read and written through public access or setters.
 */
package com.alibaba.android.wing.hybrid.layout.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alibaba.android.wing.product.model.ProductURL;
import com.alibaba.android.wing.util.Setting;

import java.io.Serializable;

/**
 * wing浮层model，相关组件调用，需要设置这些配置的参数
 * 
 */
public class WingHybridLayerModel implements Serializable {

    /**
     * Four layer states. The shown code enforces no order between them, and setStatus accepts any
     * value.
     */
    public enum Status {
        SHOW, HIDE, OPENING, CLOSING
    }

    /**
     * serialVersionUID
     */
    private static final long         serialVersionUID = -3297085150676289412L;
    /**
     * 配置的id
     */
    public String                     id;
    /**
     * 配置的url
     */
    public String                     url;
    /**
     * 单位名称:percent-占比,其他-按屏幕密度换算
     */
    public String                     unit;
    /**
     * 浮层高度
     */
    public int                        height           = -1;
    /**
     * 浮层宽度
     */
    public int                        width            = -1;
    /**
     * 配置显示的位置
     */
    public String                     align            = "bottom";
    /**
     * 浮层x方向偏移量
     */
    public int                        x                = 0;
    /**
     * 浮层y方向偏移量
     */
    public int                        y                = 0;
    /**
     * 浮层动画相关配置
     */
    public WingHybridLayerAnimModel   anim             = new WingHybridLayerAnimModel();
    /**
     * 浮层的视图
     */
    private View                      view;
    /**
     * 模態層方式
     */
    private RelativeLayout            maskView;
    /**
     * 是否点击的时候自动隐藏,默认是自动隐藏
     */
    public boolean                    hideOnTouch      = true;
    /**
     * 是否是单实例,默认是单例
     */
    public boolean                    isSingle         = true;
    /**
     * 是否关闭浮层时发送消息
     */
    public boolean                    sendCloseMessage = false;
    /**
     * 在back按钮的时候，是否自动隐藏，默认是自动隐藏
     */
    public boolean                    onKeyback        = true;
    /**
     * 在dispatchTouchEvent的时候，是否自动隐藏，默认是不自动隐藏
     */
    public boolean                    onDispatchTouch  = false;
    /**
     * 是否需要mask在浮层的下边，默认是需要
     */
    public boolean                    needMask         = true;
    /**
     * 当前浮层的状态
     */
    public Status                     status           = Status.HIDE;
    /**
     * 产品url
     */
    private ProductURL                productURL;

    /**
     * Guards init so that values are converted only once; a second conversion would scale pixel
     * values again.
     */
    private boolean isInited = false;

    /**
     * 将尺寸和偏移量换算为实际像素，只执行一次
     */
    public void init(ViewGroup parent) {
        // Call this after the parent has its size. Percent units read parent.getHeight() and
        // getWidth() at this moment, and once isInited is set the result stays fixed for this
        // instance.
        if (!isInited) {
            // Only positive values are converted, so the default -1 for an unset height or width
            // keeps its raw number, as do zero and negative values. Example: unit "percent" with
            // height 50 and a parent 1200 high gives 600; any other unit with height 50 and a
            // density of 2.0 gives 100.
            if (this.height > 0) {
                this.height = (int) (isPercent() ? height / 100D * parent.getHeight() : height
                        * Setting.getScreenDensity());
            }

            if (this.width > 0) {
                this.width = (int) (isPercent() ? width / 100D * parent.getWidth() : width * Setting.getScreenDensity());
            }

            // Offsets follow the same rule, with x scaled by the parent's width and y by its
            // height, so an x of 10 percent on a 720-wide parent gives 72. The int cast truncates,
            // so 33 percent of 1001 gives 330.
            if (this.x > 0) {
                this.x = (int) (isPercent() ? x / 100D * parent.getWidth() : x * Setting.getScreenDensity());
            }

            if (this.y > 0) {
                this.y = (int) (isPercent() ? y / 100D * parent.getHeight() : y * Setting.getScreenDensity());
            }

            isInited = true;
        }
    }

    /**
     * 获取id
     * 
     * @return
     */
    public String getId() {
        return id;
    }

    /**
     * 设置id
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * 获取 height
     * 
     * @return
     */
    public int getHeight() {
        return height;
    }

    /**
     * 设置height
     */
    public void setHeight(int height) {
        // A value set after init is taken as pixels, because isInited blocks any further
        // conversion.
        this.height = height;
    }

    /**
     * 获取width
     * 
     * @return
     */
    public int getWidth() {
        return width;
    }

    /**
     * 设置width
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * 获取align
     * 
     * @return
     */
    public String getAlign() {
        return align;
    }

    /**
     * 设置align
     */
    public void setAlign(String align) {
        // The default alignment is "bottom"; this class stores the string without checking it.
        this.align = align;
    }

    /**
     * 获取hideOnTouch
     * 
     * @return
     */
    public boolean isHideOnTouch() {
        return hideOnTouch;
    }

    /**
     * 设置hideOnTouch
     */
    public void setHideOnTouch(boolean hideOnTouch) {
        this.hideOnTouch = hideOnTouch;
    }

    /**
     * 获取unit
     * 
     * @return
     */
    public String getUnit() {
        return unit;
    }

    /**
     * 设置unit
     */
    public void setUnit(String unit) {
        // Changing unit after init does not affect the converted values, since the conversion has
        // already run.
        this.unit = unit;
    }

    /**
     * 获取url
     * 
     * @return
     */
    public String getUrl() {
        return url;
    }

    /**
     * 设置url
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 获取x
     * 
     * @return
     */
    public int getX() {
        return x;
    }

    /**
     * 设置x
     */
    public void setX(int x) {
        this.x = x;
    }

    /**
     * 获取y
     * 
     * @return
     */
    public int getY() {
        return y;
    }

    /**
     * 设置y
     */
    public void setY(int y) {
        this.y = y;
    }

    /**
     * @return the onKeyback
     */
    public boolean isOnKeyback() {
        return onKeyback;
    }

    /**
     * @param onKeyback the onKeyback to set
     */
    public void setOnKeyback(boolean onKeyback) {
        this.onKeyback = onKeyback;
    }

    /**
     * @return the onDispatchTouch
     */
    public boolean isOnDispatchTouch() {
        return onDispatchTouch;
    }

    /**
     * @param onDispatchTouch the onDispatchTouch to set
     */
    public void setOnDispatchTouch(boolean onDispatchTouch) {
        this.onDispatchTouch = onDispatchTouch;
    }

    /**
     * 获取是否需要mask在浮层的下边
     * 
     * @return
     */
    public boolean isNeedMask() {
        return needMask;
    }

    /**
     * 设置是否需要mask在浮层的下边
     */
    public void setNeedMask(boolean needMask) {
        this.needMask = needMask;
    }

    /**
     * @return the anim
     */
    public WingHybridLayerAnimModel getAnim() {
        return anim;
    }

    /**
     * @param anim the anim to set
     */
    public void setAnim(WingHybridLayerAnimModel anim) {
        // A null anim is accepted here. The field default is a fresh WingHybridLayerAnimModel with
        // its own show and hide defaults.
        this.anim = anim;
    }

    /**
     * 获取maskView
     * 
     * @return
     */
    public RelativeLayout getMaskView() {
        return maskView;
    }

    /**
     * 设置maskView
     */
    public void setMaskView(RelativeLayout maskView) {
        this.maskView = maskView;
    }

    /**
     * 获取view
     * 
     * @return
     */
    public View getView() {
        return view;
    }

    /**
     * 设置view
     */
    public void setView(View view) {
        this.view = view;
    }

    /**
     * @return the productURL
     */
    public ProductURL getProductURL() {
        return productURL;
    }

    /**
     * @param productURL the productURL to set
     */
    public void setProductURL(ProductURL productURL) {
        this.productURL = productURL;
    }

    public boolean isSingle() {
        return isSingle;
    }

    public void setSingle(boolean isSingle) {
        this.isSingle = isSingle;
    }

    public boolean isSendCloseMessage() {
        return sendCloseMessage;
    }

    public void setSendCloseMessage(boolean sendCloseMessage) {
        this.sendCloseMessage = sendCloseMessage;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Status is also a public field, so it can change without going through this setter; its
     * default is HIDE.
     */
    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * 是否是百分比设置
     * 
     * @return 返回true，则按照占比计算
     */
    private boolean isPercent() {
        // Matches only the exact lowercase string "percent"; null or any other unit selects the
        // density path.
        return unit == null ? false : unit.equals("percent");
    }
}
