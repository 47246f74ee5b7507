/*
 * Gives listed children of a ScrollView's content a parallax offset while they are scrolled
 * through. On each scroll change, a child whose default rect spans the current scrollY is
 * translated down by half the distance scrolled into it. Any other child's translation is returned
 * to 0.
 */
package com.alibaba.android.wing.hybrid.effect.impl;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.hybrid.effect.WingHybridEffectHandler;
import com.alibaba.android.wing.hybrid.layout.component.WingHybridComponentInterface;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridEffectModel;

public class TopParallaxEffectHandler extends WingHybridEffectHandler {

	public final static String EFFECT_TYPE = "top-parallax";
	
	public TopParallaxEffectHandler(WingHybridEffectModel effectModel, View effectiveArea, WingContextImpl wingContext) {
		super(effectModel, effectiveArea, wingContext);
	}

	@SuppressLint("NewApi")
	@Override
	protected boolean processOnScrollChanged(int l, int t, int oldl, int oldt) {
		int[] index = effectModel.getIndex();
		if (index == null || index.length == 0) {
			return false;
		}
		
		// Other view types get no effect and the call reports false.
		if (effectiveArea instanceof ScrollView) {	// 现阶段只支持了ScrollView滚动
			ScrollView scrollView = (ScrollView) effectiveArea;
			int scrollY = scrollView.getScrollY();
			ViewGroup contentView = (ViewGroup) scrollView.getChildAt(0);
			boolean handled = false;
			for (int i : index) {
				if (i >= 0 && i < contentView.getChildCount()) {
					WingHybridComponentInterface childWHCI = (WingHybridComponentInterface) contentView.getChildAt(i);
					Rect defaultRect = childWHCI.getDefaultRect();
					View childView = (View) childWHCI;

					if (defaultRect.top < scrollY && defaultRect.bottom > scrollY) {
						// Half-speed offset: default top 0 and scrollY 200 give a translation of
						// 100; integer division drops odd pixels.
						childView.setTranslationY((scrollY - defaultRect.top) / 2);
						childView.requestLayout();

						// Every listed child is updated on each scroll change, so one that is
						// left and one that is entered move together.
						handled = true;
					} else {
						// 滚出该区域后复原偏移
						if (Float.compare(childView.getTranslationY(), 0) != 0) {
							childView.setTranslationY(0);
							childView.requestLayout();

							handled = true;
						}
					}
				}
			}
			// True when any child's translation was set or reset on this change.
			return handled;
		}

		return false;
	}

}
