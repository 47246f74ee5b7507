/*
 * Serializable holder of up to five animation settings, each a WingHybridAnimConfigModel:
 * horizontal and vertical translation, alpha, and horizontal and vertical scale. The fields are
 * public and also have plain getters and setters, so both kinds of access see the same values.
 */
package com.alibaba.android.wing.hybrid.layout.model;

import java.io.Serializable;

/**
 * Animation Model
 */
public class WingHybridAnimModel implements Serializable {

    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 8039300224144321124L;

    /**
     * All five start null because the no-arg constructor sets nothing. A layer animation model
     * creates empty instances of this class for its show and hide defaults, so any property left
     * unset there stays null.
     */
    public WingHybridAnimConfigModel translationX;
                                                  
    public WingHybridAnimConfigModel translationY;
                                                  
    public WingHybridAnimConfigModel alpha;
                                                  
    public WingHybridAnimConfigModel scaleX;
                                                  
    public WingHybridAnimConfigModel scaleY;

    public WingHybridAnimModel() {

    }

    public WingHybridAnimConfigModel getTranslationX() {
        return translationX;
    }

    public void setTranslationX(WingHybridAnimConfigModel translationX) {
        this.translationX = translationX;
    }

    public WingHybridAnimConfigModel getTranslationY() {
        return translationY;
    }

    public void setTranslationY(WingHybridAnimConfigModel translationY) {
        this.translationY = translationY;
    }

    public WingHybridAnimConfigModel getAlpha() {
        return alpha;
    }

    public void setAlpha(WingHybridAnimConfigModel alpha) {
        this.alpha = alpha;
    }

    public WingHybridAnimConfigModel getScaleX() {
        return scaleX;
    }

    public void setScaleX(WingHybridAnimConfigModel scaleX) {
        this.scaleX = scaleX;
    }

    public WingHybridAnimConfigModel getScaleY() {
        return scaleY;
    }

    public void setScaleY(WingHybridAnimConfigModel scaleY) {
        this.scaleY = scaleY;
    }

}
