package com.alibaba.android.wing.hybrid.layout.model;

import java.io.Serializable;

/**
 * Layer Animation Model
 */
public class WingHybridLayerAnimModel implements Serializable {

    /**
     * serialVersionUID
     */
    private static final long  serialVersionUID = -7084473236064161313L;

    /**
     * show and hide start as empty models, so they are non-null until a setter or a direct field
     * write stores null.
     */
    public WingHybridAnimModel show             = new WingHybridAnimModel();

    public WingHybridAnimModel hide             = new WingHybridAnimModel();

    /**
     * Animation types are kept as plain strings by default. Nothing in this class checks a value
     * set later against a known list.
     */
    public String              showAnim         = "QuadEaseOut";

    public String              hideAnim         = "QuadEaseIn";

    /**
     * The pivot defaults to 0,0. It stays in whatever units the caller uses, because nothing here
     * converts it.
     */
    public int                 pivotX           = 0;

    public int                 pivotY           = 0;

    /**
     * By default showing takes twice as long as hiding, 400 against 200.
     */
    public int                 showDuration     = 400;

    public int                 hideDuration     = 200;

    public WingHybridLayerAnimModel() {

    }

    /**
     * 获取显示动画时长
     * 
     * @return
     */
    public int getShowDuration() {
        return showDuration;
    }

    /**
     * 设置显示动画时长
     * 
     * @param value
     */
    public void setShowDuration(int value) {
        this.showDuration = value;
    }

    public int getHideDuration() {
        return hideDuration;
    }

    public void setHideDuration(int hideDuration) {
        this.hideDuration = hideDuration;
    }

    /**
     * 获取显示动画类型
     * 
     * @return
     */
    public String getShowAnim() {
        return showAnim;
    }

    /**
     * 设置显示动画类型
     * 
     * @param value
     */
    public void setShowAnim(String value) {
        this.showAnim = value;
    }

    /**
     * 获取隐藏动画类型
     * 
     * @return
     */
    public String getHideAnim() {
        return hideAnim;
    }

    /**
     * 设置隐藏动画类型
     * 
     * @param value
     */
    public void setHideAnim(String value) {
        this.hideAnim = value;
    }

    /**
     * @return the show
     */
    public WingHybridAnimModel getShow() {
        return show;
    }

    /**
     * @param show the show to set
     */
    public void setShow(WingHybridAnimModel show) {
        this.show = show;
    }

    /**
     * @return the hide
     */
    public WingHybridAnimModel getHide() {
        return hide;
    }

    /**
     * @param hide the hide to set
     */
    public void setHide(WingHybridAnimModel hide) {
        this.hide = hide;
    }

    /**
     * @return the pivotX
     */
    public int getPivotX() {
        return pivotX;
    }

    /**
     * @param pivotX the pivotX to set
     */
    public void setPivotX(int pivotX) {
        this.pivotX = pivotX;
    }

    /**
     * @return the pivotY
     */
    public int getPivotY() {
        return pivotY;
    }

    /**
     * @param pivotY the pivotY to set
     */
    public void setPivotY(int pivotY) {
        this.pivotY = pivotY;
    }

}
