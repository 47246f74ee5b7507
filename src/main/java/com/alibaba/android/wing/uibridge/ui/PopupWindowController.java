/*
 * Builds a bottom sheet of buttons inside a full-screen PopupWindow and slides it up when shown.
 * The constructor's order matters: initButtons creates popupViewGroup, which initPopupWindow then
 * sets as the window content. The caller's buttons share the caller's click listener. The cancel
 * button, a touch above the sheet and an outside touch dismiss the window, which then reports to
 * the caller's OnDismissListener. Clicking one of the caller's buttons dismisses nothing by
 * itself, so the caller closes the window with hide.
 */
package com.alibaba.android.wing.uibridge.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

public class PopupWindowController {

	// 上下文
	private Context mContext;
	// PopupWindow对象
	private PopupWindow mPopupWindow;
	// 需要显示PopupWindow的Activity的根View
	private View mView;
	// 动画
	private Animation mAnimation;
	private LinearLayout popupLayout;
	private FrameLayout popupViewGroup;
	

	public PopupWindowController(Context context, View view, String[] buttons, View.OnClickListener onClickListener,OnDismissListener onDismissListener) {
		this.mContext = context;
		this.mView = view;
		// 初始化按钮文字信息
		initButtons(buttons,onClickListener);
		// 初始化PopupWindow
		initPopupWindow(onDismissListener);
		// 初始化动画
		this.mAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0,
				TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_SELF, 1,
				TranslateAnimation.RELATIVE_TO_SELF, 0);
		// The translation starts one full sheet height below its resting place (RELATIVE_TO_SELF
		// 1) and ends at 0, so over 300 ms the sheet rises from the bottom edge.
		this.mAnimation.setDuration(300);
	}

	public void show() {
		this.mPopupWindow.showAtLocation(mView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		// Only popupLayout is animated, so the dimmed full-screen background appears at once while
		// the sheet slides in.
		popupLayout.startAnimation(mAnimation);
		
		this.mPopupWindow.update();
	}

	public void hide() {
		this.mPopupWindow.dismiss();
	}

	/**
	 * 初始化弹出窗口
	 */
	private void initPopupWindow(OnDismissListener onDismissListener) {
		mPopupWindow = new PopupWindow(mContext);
		// 设置PopupWindow的View
		mPopupWindow.setContentView(popupViewGroup);
		// 设置PopupWindow的宽
		mPopupWindow.setWidth(LayoutParams.MATCH_PARENT);
		mPopupWindow.setHeight(LayoutParams.MATCH_PARENT);
		// 设置PopupWindow是否可获取焦点
		mPopupWindow.setFocusable(true);
		// 设置PopupWindow是否能响应外部点击事件
		mPopupWindow.setOutsideTouchable(true);
		// 设置PopupWindow的背景
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x7f000000));
		// 设置PopupWindow消失监听
		mPopupWindow.setOnDismissListener(onDismissListener);
	}

	/**
	 * 初始化按钮及其事件
	 */
	private void initButtons(String[] buttons,OnClickListener onClickListener) {
		//弹出界面
		popupViewGroup = new FrameLayout(mContext);
		popupViewGroup.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		//弹出界面
		popupLayout = new LinearLayout(mContext);
		popupLayout.setOrientation(LinearLayout.VERTICAL);
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.BOTTOM;
		popupLayout.setLayoutParams(param);
		popupLayout.setBackgroundColor(0x8F000000);
		popupLayout.setPadding(20, 24, 20, 2);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.bottomMargin = 24;
		if(buttons!=null)
		for (String button : buttons) {
			Button mButton = new Button(mContext);
			mButton.setText(button);
			// The tag is the button's own text, which is how the shared listener can tell which
			// entry was clicked, for example through getTag on the clicked view; duplicate labels
			// give identical tags.
			mButton.setTag(button);
			mButton.setBackgroundColor(0xFFF5F5F5);
			mButton.setTextColor(0xFF000000);
			mButton.setLayoutParams(params);
			mButton.setOnClickListener(onClickListener);
			popupLayout.addView(mButton);
		}
		Button cancelButton = new Button(mContext);
		cancelButton.setText("取消");
		cancelButton.setBackgroundColor(0xFF888888);
		cancelButton.setTextColor(0xFFFFFFFF);
		cancelButton.setLayoutParams(params);
		popupLayout.addView(cancelButton);
		popupViewGroup.addView(popupLayout);
		
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mPopupWindow.dismiss();
			}
		});
		
		popupViewGroup.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// popupLayout is bottom-aligned, so its top edge is the border between the dimmed
				// area and the sheet; a release above it, where y is smaller than that top,
				// dismisses the window.
				int height = popupLayout.getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						mPopupWindow.dismiss();
					}
				}
				// Returning true consumes every touch that reaches the backdrop, whether or not it
				// dismisses, so none of them fall through.
				return true;
			}
		});
	}

}
