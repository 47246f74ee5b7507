/*
 * Value object for one effect entry; equals and hashCode compare its content rather than its
 * identity.
 */
package com.alibaba.android.wing.hybrid.layout.model;

import java.util.Arrays;

/**
 * An entry of an area's {@code effects}: the effect name and the positions of the area's
 * components it applies to (a fastjson bean).
 */
public class WingHybridEffectModel {

    private String type;
    private int[]  index;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int[] getIndex() {
        return index;
    }

    public void setIndex(int[] index) {
        this.index = index;
    }

    @Override
    public int hashCode() {
        // Both fields are folded in, and a null type counts as 0, which keeps hashCode consistent
        // with equals.
        return 31 * (type == null ? 0 : type.hashCode()) + Arrays.hashCode(index);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        WingHybridEffectModel other = (WingHybridEffectModel) obj;
        // Index arrays match element by element and in order: type fade with [0,2] equals another
        // fade [0,2], but not fade [2,0].
        return (type == null ? other.type == null : type.equals(other.type)) && Arrays.equals(index, other.index);
    }
}
