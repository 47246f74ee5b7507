/*
 * One layout area's content: a list of effect models and a list of view component models, with
 * value equality over both lists. AreaType names the slots a component can occupy.
 */
package com.alibaba.android.wing.hybrid.layout.model;

import java.util.List;

public class WingHybridLayoutAreaModel {

    private List<WingHybridEffectModel> effects;
    private List<WingHybridViewComponentModel>    views;

    /**
     * Besides the five edge and center slots, it adds header, main and footer, which
     * WingHybridLayoutModel.AreaTypes does not list.
     */
    @SuppressWarnings("javadoc")
	public static enum AreaType {
        left, top, center, bottom, right, header, main, footer
    }

    public List<WingHybridEffectModel> getEffects() {
        return effects;
    }

    public void setEffects(List<WingHybridEffectModel> effects) {
        this.effects = effects;
    }

    public List<WingHybridViewComponentModel> getViews() {
        return views;
    }

    public void setViews(List<WingHybridViewComponentModel> views) {
        this.views = views;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hash and equals both use the two lists and stay consistent: instances whose lists are
        // equal, or both null, are equal and hash alike. List equality compares elements in order
        // through the elements' own equals.
        result = prime * result + ((effects == null) ? 0 : effects.hashCode());
        result = prime * result + ((views == null) ? 0 : views.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        WingHybridLayoutAreaModel other = (WingHybridLayoutAreaModel) obj;
        if (effects == null) {
            if (other.effects != null)
                return false;
        } else if (!effects.equals(other.effects))
            return false;
        if (views == null) {
            if (other.views != null)
                return false;
        } else if (!views.equals(other.views))
            return false;
        return true;
    }

}
