package com.alibaba.android.wing.uibridge.ui;

import android.content.Context;
import android.view.View;

import com.alibaba.android.wing.product.model.LayoutInfo;

/**
 * 扩展视图接口
 */
public interface ExternalView
{
	/**
	 * 获取扩展视图
	 * 
	 * @param pageContext
	 * @param pageState
	 * @return ExternalView
	 */
	public View getView(Context pageContext, LayoutInfo pageState);
}
