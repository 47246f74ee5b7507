/*
 * Describes one component to build inside a layout area. fastjson fills the JSON fields through
 * the setters, and the build step then sets area, index, layer and product. equals and hashCode
 * compare all nine fields by value.
 */
package com.alibaba.android.wing.hybrid.layout.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

/**
 * One component of a layout area (an entry of {@code views} in {@code views/<view_mode>.json}):
 * a fastjson bean. url, type, height (dp), param and ds come from the JSON; areaType, index,
 * layerId and productName are set when the component is built.
 */
public class WingHybridViewComponentModel implements Serializable {

    /**
     * Fixed so that serialized components stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = -5512364702395474816L;

    /**
     * fastjson matches the JSON type string to these constants by name, so renaming a constant
     * changes which JSON values are accepted.
     */
    public enum ComponentType {
        view, wap, scroll
    }

    private String                             url;
    private ComponentType                      type;
    private int                                height;
    /** Parsed from JSON, nested objects are fastjson JSONObjects. */
    private Map                                param;
    private String                             ds;
    private int                                index;
    private WingHybridLayoutAreaModel.AreaType areaType;
    private String                             layerId;
    private String                             productName;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public ComponentType getType() {
        return type;
    }

    public void setType(ComponentType type) {
        this.type = type;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public Map getParam() {
        return param;
    }

    public void setParam(Map param) {
        this.param = param;
    }

    public String getDs() {
        return ds;
    }

    public void setDs(String ds) {
        this.ds = ds;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public WingHybridLayoutAreaModel.AreaType getAreaType() {
        return areaType;
    }

    public void setAreaType(WingHybridLayoutAreaModel.AreaType areaType) {
        this.areaType = areaType;
    }

    public String getLayerId() {
        return layerId;
    }

    public void setLayerId(String layerId) {
        this.layerId = layerId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    @Override
    public int hashCode() {
        // Boxes the fields into one array so that Arrays.hashCode can mix them, counting nulls as
        // 0. Every field is mutable, so changing one after the object is stored in a hash set or
        // used as a map key loses it there.
        return Arrays.hashCode(new Object[] {url, type, height, param, ds, index, areaType, layerId, productName});
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        WingHybridViewComponentModel other = (WingHybridViewComponentModel) obj;
        // Primitives and enums compare with ==, and the rest through eq. param maps compare by
        // their entries, so components with equal param content are equal.
        return height == other.height && index == other.index && type == other.type && areaType == other.areaType
                && eq(url, other.url) && eq(param, other.param) && eq(ds, other.ds) && eq(layerId, other.layerId)
                && eq(productName, other.productName);
    }

    /**
     * Null-safe equality: two nulls match, but a null and a value do not.
     */
    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
