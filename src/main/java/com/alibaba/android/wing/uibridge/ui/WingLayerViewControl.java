/*
 * Builds a transparent layer with three stacked regions: a full-width top strip pinned to the top,
 * a bottom strip pinned to the bottom, and a center region stretched between them. The top and
 * bottom strips get ids from WingHybridViewControl.generateGlobalViewId so the center's BELOW and
 * ABOVE rules can point at them. onKeyboardChanged reads the keyboard flag of the context taken
 * from the parent and collapses or restores the bottom strip.
 */
package com.alibaba.android.wing.uibridge.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alibaba.android.wing.WingContextImpl;

public class WingLayerViewControl extends RelativeLayout {

    private RelativeLayout topArea;

    private RelativeLayout bottomArea;

    private ViewGroup centerArea;

    private final WingContextImpl wingContextImpl;

    @SuppressLint("NewApi")
    public WingLayerViewControl(WingHybridViewControl parent, String layerId) {
        super(parent.getContext());
        setBackgroundColor(Color.TRANSPARENT);
        wingContextImpl = parent.getWingContextImpl();

        // init top area
        topArea = new RelativeLayout(parent.getContext());
        topArea.setBackgroundColor(Color.TRANSPARENT);
        // RelativeLayout rules refer to siblings by id, so the id must be set before the center
        // area's rules are built.
        int topId = WingHybridViewControl.generateGlobalViewId();
        topArea.setId(topId);
        LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_TOP);
        addView(topArea, params);

        // init bottom area
        bottomArea = new RelativeLayout(parent.getContext());
        bottomArea.setBackgroundColor(Color.TRANSPARENT);
        int bottomId = WingHybridViewControl.generateGlobalViewId();
        bottomArea.setId(bottomId);
        params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        addView(bottomArea, params);

        // init center area
        centerArea = new LinearLayout(parent.getContext());
        centerArea.setBackgroundColor(Color.TRANSPARENT);
        centerArea.setId(WingHybridViewControl.generateGlobalViewId());
        // Height 0 is replaced by the space between the BELOW and ABOVE anchors; alignWithParent
        // makes a missing or GONE anchor fall back to the parent edge.
        params = new LayoutParams(LayoutParams.FILL_PARENT, 0);
        params.addRule(BELOW, topId);
        params.addRule(ABOVE, bottomId);
        params.alignWithParent = true;
        addView(centerArea, params);
    }

    public RelativeLayout getTopArea() {
        return topArea;
    }

    /**
     * Only the field changes; the view tree is left as is, and onKeyboardChanged then resizes
     * whatever view is stored here.
     */
    public void setTopArea(RelativeLayout topArea) {
        this.topArea = topArea;
    }

    public RelativeLayout getBottomArea() {
        return bottomArea;
    }

    public void setBottomArea(RelativeLayout bottomArea) {
        this.bottomArea = bottomArea;
    }

    public ViewGroup getCenterArea() {
        return centerArea;
    }

    public void setCenterArea(ViewGroup centerArea) {
        this.centerArea = centerArea;
    }

    public void onKeyboardChanged() {
        if(wingContextImpl.isKeyboardOpen) {
            // Height 0 hides the bottom strip, so the center area reaches the bottom of the layer
            // while the keyboard is open.
            bottomArea.getLayoutParams().height = 0;
        } else {
            bottomArea.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        }
        
        // The params are edited in place without setLayoutParams, so a layout pass has to be
        // requested explicitly; posting runs it on a later turn of the UI message loop.
        post(new Runnable() {
			
			@Override
			public void run() {
				WingLayerViewControl.this.requestLayout();
			}
		});
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // 忽略保存的状态，使用当前状态恢复
        super.onRestoreInstanceState(super.onSaveInstanceState());
    }

}
