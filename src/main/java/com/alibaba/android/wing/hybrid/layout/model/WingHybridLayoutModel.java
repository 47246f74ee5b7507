/*
 * Page layout model holding one WingHybridLayoutAreaModel per region, plus a map of UI parameters
 * and a map of floating-layer settings. toString renders the whole object as JSON through
 * fastjson.
 */
package com.alibaba.android.wing.hybrid.layout.model;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.Map;

/**
 * WING 页面布局，按 left、top、center、bottom、right 区域划分，另含浮层配置和ui参数
 */
public class WingHybridLayoutModel {

    private Map<String, Object>         param;
    private WingHybridLayoutAreaModel            left;
    private WingHybridLayoutAreaModel            top;
    private WingHybridLayoutAreaModel            center;
    private WingHybridLayoutAreaModel            bottom;
    private WingHybridLayoutAreaModel            right;

    /**
     * 浮层配置的属性
     */
    private Map<String, Object>         layer;

    /**
     * Names the five regions that have fields here. It is separate from
     * WingHybridLayoutAreaModel.AreaType, which has more values.
     */
    public enum AreaTypes {

        left, top, center, bottom, right

    };

    public WingHybridLayoutAreaModel getLeft() {
        return left;
    }

    public void setLeft(WingHybridLayoutAreaModel left) {
        this.left = left;
    }

    public WingHybridLayoutAreaModel getTop() {
        return top;
    }

    public void setTop(WingHybridLayoutAreaModel top) {
        this.top = top;
    }

    public WingHybridLayoutAreaModel getCenter() {
        return center;
    }

    public void setCenter(WingHybridLayoutAreaModel center) {
        this.center = center;
    }

    public WingHybridLayoutAreaModel getBottom() {
        return bottom;
    }

    public void setBottom(WingHybridLayoutAreaModel bottom) {
        this.bottom = bottom;
    }

    public WingHybridLayoutAreaModel getRight() {
        return right;
    }

    public void setRight(WingHybridLayoutAreaModel right) {
        this.right = right;
    }

    @Override
    public String toString() {
        // fastjson serializes through the getters, so the regions and the layer and param maps all
        // appear, with nested area models rendered as well.
        return JSON.toJSONString(this);
    }

    /**
     * 浮层配置的属性
     * 
     * @return
     */
    public Map<String, Object> getLayer() {
        // Returns the synchronized wrapper set by setLayer, not the map that was first passed in.
        return layer;
    }

    /**
     * 浮层配置的属性
     */
    public void setLayer(Map<String, Object> layer) {
        // The map is wrapped for synchronized access but not copied. Passing null clears the
        // layer, and writes that go to the original map bypass the lock.
        this.layer = layer == null ? null : Collections.synchronizedMap(layer);
    }

    /**
     * ui参数
     * 
     * @return
     */
    public Map<String, Object> getParam() {
        return param;
    }
    
    /**
     * ui参数
     * @param param 
     */
    public void setParam(Map<String, Object> param) {
        // Unlike layer, param is stored as given with no synchronized wrapper, so concurrent use
        // needs outside locking.
        this.param = param;
    }

}
