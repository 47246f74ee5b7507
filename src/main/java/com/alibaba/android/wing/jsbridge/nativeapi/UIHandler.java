/*
 * Serves the "ui" bridge API: params[0] names an action and the remaining params are its
 * arguments. handler first requires a live activity, and if the keyboard is open it only hides it.
 * Otherwise it dispatches on the action name: calling JavaScript in another layout view, opening a
 * page for a result, managing hybrid layers, finishing or cancelling the activity, or changing the
 * calling web view. Most view changes are queued with webView.post. The open, finish and cancel
 * actions share the request and result codes and the FINISH_DATA extra, so a page opened with
 * "open" gets an onOpenReturn event when the child page calls finish or cancel.
 */
package com.alibaba.android.wing.jsbridge.nativeapi;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.core.WingContext;
import com.alibaba.android.wing.hybrid.eventbus.message.impl.HybridEventMessage;
import com.alibaba.android.wing.hybrid.layout.model.WingHybridLayerModel;
import com.alibaba.android.wing.jsbridge.JSBridgeContext;
import com.alibaba.android.wing.jsbridge.JSBridgeWebViewContext;
import com.alibaba.android.wing.jsbridge.JSNativeInterface;
import com.alibaba.android.wing.jsbridge.JSNativeResult;
import com.alibaba.android.wing.product.Router;
import com.alibaba.android.wing.product.model.Layout;
import com.alibaba.android.wing.product.model.LayoutInfo;
import com.alibaba.android.wing.product.model.ProductURL;
import com.alibaba.android.wing.uibridge.ui.WingHybridLayerFactory;
import com.alibaba.android.wing.uibridge.ui.WingHybridViewControl;
import com.alibaba.android.wing.uibridge.ui.webview.WingWebView;
import com.alibaba.android.wing.util.Setting;
import com.alibaba.android.wing.util.WingConstants;
import com.alibaba.android.wing.util.log.WingLOG;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 对象: HTML5的UI控制器
 */
public class UIHandler implements JSNativeInterface {

	/**
	 * Returns null when there is no activity, when the keyboard was open, or when a callback
	 * target is missing. Otherwise the result's success is true unless layerOpen got bad input.
	 * params[0] is always read, so at least one param is required.
	 */
	@Override
	@TargetApi(11)
	public JSNativeResult handler(JSBridgeContext c, String... params) {
		final JSNativeResult result = new JSNativeResult();
		result.success = true;
		Activity curActivity = c.getWingContext().getActivity();
		if (curActivity == null) {
			return null;
		}
		final String method = params[0];
		WingContextImpl mainContext = Setting.getWingContext();
		if (mainContext != null && mainContext.isKeyboardOpen) {
			mainContext.hideKeyboard();// 如果键盘正在显示，立即收起键盘，并停止此次操作
			return null;
		}

		// The cast is unchecked, so the bridge context must be a JSBridgeWebViewContext;
		// wingContext belongs to the calling web view, while mainContext comes from Setting and
		// may be null.
		final WingWebView webView = ((JSBridgeWebViewContext) c).getWebView();
		final WingContextImpl wingContext = webView.getWingContext();

		if (method.equals("callback")) {
			// 执行回调函数
			if (wingContext.curProductURL == null) {
				return null;
			}
			String layout = params[1];
			// Layout.Type.valueOf throws IllegalArgumentException unless params[1] exactly matches
			// a constant name.
			LayoutInfo info = wingContext.curProductURL.getLayout().get(Layout.Type.valueOf(layout));
			if (info == null || info.getView() == null) {
				return null;
			}
			View infoView = info.getView();
			if (infoView instanceof WingWebView) {
				WingWebView view = (WingWebView) infoView;
				StringBuilder sb = new StringBuilder();
				// With params[2] "done" and params[3] "it's", this builds done('it\'s'); with no
				// fourth param it builds done();. The function name is inserted unescaped.
				sb.append(params[2]).append('(');
				if (params.length > 3 && params[3] != null) {
					// Escaping keeps a quote or line break in the argument from ending the
					// single-quoted literal early.
					sb.append('\'').append(escapeJsString(params[3])).append('\'');
				}
				sb.append(");");
				if (WingConstants.isDebug) {
					WingLOG.d(TAG," invoker " + sb.toString());
				}
				view.getJsBridge().runJavaScript(sb);
			}
		} else if (method.equals("open")) {
			final String url = params[1];
			// Only URLs that Router can parse open a page; others do nothing and the result still
			// reports success.
			ProductURL productURL = Router.parse(url);
			if (productURL != null) {
				Intent intent = new Intent(WingConstants.ACTION_WEBVIEW);
				intent.putExtra("URL", url);
				wingContext.setWebView(webView);
				WingContext.OnActivityResultListener l = new WingContext.OnActivityResultListener() {
					@Override
					public void onResult(int requestCode, int resultCode,
							Intent data) {
						// Results for other request codes are ignored. A finish result sends
						// {"returnType":"finish","returnData":...}, a cancel result sends
						// returnType "cancel", and any other result code sends an empty object.
						if (requestCode == OPEN_ACTIVITY_CODE) { // 获取结果
							JSONObject result = new JSONObject();
							if (resultCode == OPEN_FINISH_CODE) {
								result.put("returnType", "finish");
								String finishData = data.getStringExtra(UIHandler.FINISH_DATA);
								if (finishData != null) {
									// JSON.parse may return an object, array or plain value,
									// depending on what the child page passed to finish.
									result.put("returnData", JSON.parse(finishData));
								}
							} else if (resultCode == OPEN_CANCEL_CODE) {
								result.put("returnType", "cancel");
							}
							webView.getJsBridge().fireEvent("onOpenReturn",
									result.toJSONString());
						}
					}
				};
				wingContext.startActivityForResult(intent, OPEN_ACTIVITY_CODE, l);
			}
		} else if (method.equals("layerOpen")) {
			String dialogStr = params[1];
			if (dialogStr == null) {
				WingLOG.e(TAG, "Invoke layerOpen with no argument!");
				result.success = false;
			} else {
				WingHybridLayerModel dialogModel = JSON.parseObject(dialogStr, WingHybridLayerModel.class);
				// At least one of id or url must be present for a layer to open.
				if (TextUtils.isEmpty(dialogModel.id) && TextUtils.isEmpty(dialogModel.url)) {
					WingLOG.e(TAG, "Invoke layerOpen with no id or url!");
					result.success = false;
				} else {
					// y 转换。
					if (dialogModel.y != 0) {
						int[] location = new int[2];
						webView.getLocationOnScreen(location);
						int[] wlocation = new int[2];
						if (mainContext != null) {
							WingHybridViewControl parent = mainContext.getWingHybridLayoutView();
							if (parent != null) {
								parent.getLocationOnScreen(wlocation);
							}
						}
						int y = location[1] - wlocation[1];
						dialogModel.y += (int) (y / Setting.getScreenDensity());
					}
					WingHybridLayerFactory.open(dialogModel);
				}
			}
		} else if (method.equals("layerClose")) {
			String id = params[1];
			if (mainContext != null) {
				mainContext.hideKeyboard();
			}
			WingHybridLayerFactory.hide(id);
		} else if (method.equals("layerRefresh")) {
			String id = params[1];
			// The refresh runs only once the web view reports its URL as loaded; otherwise the
			// call is silently skipped.
			if (webView.isUrlLoaded()) {
				WingHybridLayerFactory.refresh(id);
			}
		} else if (method.equals("finish")) {
			Intent returnObj = new Intent();
			// The opener's listener passes this string to JSON.parse, so it should be JSON text or
			// absent.
			returnObj.putExtra(UIHandler.FINISH_DATA, params[1]);
			curActivity.setResult(OPEN_FINISH_CODE, returnObj);
			curActivity.finish();
		} else if (method.equals("cancel")) {
			curActivity.setResult(OPEN_CANCEL_CODE);
			curActivity.finish();
		} else if (method.equals("setCloseAfterNewPage")) {
			// Boolean.valueOf gives true only for "true", ignoring case; any other text, or null,
			// gives false.
			wingContext.closeAfterNewPage = Boolean.valueOf(params[1]);
		} else if (method.equals("setBackgroundColor")) {
			// The color is a decimal ARGB int: -1 is 0xFFFFFFFF, opaque white. Non-numeric text
			// throws NumberFormatException before anything is posted.
			final int color = Integer.parseInt(params[1]);
			webView.post(new Runnable() {

				@Override
				@TargetApi(11)
				public void run() {
					// Any exception in the lookups below is caught and ignored, so the call then
					// has no effect.
					try {
						if (!wingContext.isDestroyed) {
							webView.setBackgroundColor(color);
							String layerId = webView.getHybridViewModel().getLayerId();
							// 当设置背景色非透明时，设置主层也是非透明
							if (color >>> 24 < 255) {
								wingContext.getWingHybridLayoutView().getLayer().get(layerId)
										.setBackgroundColor(Color.TRANSPARENT);
							} else {
								wingContext.getWingHybridLayoutView().getLayer().get(layerId)
										.setBackgroundColor(Color.WHITE);
							}
						}
					} catch (Throwable t) {
					}
				}
			});
		} else if (method.equals("setVisibility")) {
			final boolean visibility = Boolean.valueOf(params[1]);
			webView.post(new Runnable() {
				@Override
				public void run() {
					if (!wingContext.isDestroyed) {
						Rect defaultRect = webView.getDefaultRect();
						// Acts only on a real change: showing restores the default rect height,
						// and hiding also sets the height to 0 so the view takes no space.
						if (visibility && webView.getVisibility() != View.VISIBLE) {
							webView.getLayoutParams().height = defaultRect.height();
							webView.requestLayout();
							webView.setVisibility(View.VISIBLE);
						} else if (!visibility && webView.getVisibility() == View.VISIBLE) {
							webView.setVisibility(View.GONE);
							webView.getLayoutParams().height = 0;
							webView.requestLayout();
						}
					}
				}
			});
		} else if (method.equals("setMonitorHeightChange")) {
			// 设置是否实时监听页面高度的变化,且页面需要实时刷新高度。
			boolean needReflushHeight = Boolean.valueOf(params[1]);
			// Starting or stopping happens only when the flag changes, so repeated calls never
			// start the height refresh twice.
			if (needReflushHeight != webView.needReflushHeight) {
				webView.needReflushHeight = needReflushHeight;
				if (needReflushHeight) {
					webView.startReflushHeightFunction();
				} else {
					webView.stopReflushHeightFunction();
				}
			}
		} else if (method.equals("centerScrollTo")) {
			// isDigitsOnly rejects a minus sign, so negative values never pass. For example, 50 at
			// density 3.0 posts "150" pixels to the center area's scroll event.
			if(TextUtils.isDigitsOnly(params[1])) {
				int scrollTo = Integer.valueOf(params[1]);
				if (scrollTo >= 0) {
					scrollTo = (int) (scrollTo * Setting.getScreenDensity());
					HybridEventMessage message = new HybridEventMessage(
							"_wingCenterScrollTo",
							webView.getComponentId(),
							Integer.toString(scrollTo),
							null);
					wingContext.postEventBusMessage(message);
				}
			}
		} else if (method.equals("addToClipboard")) {
			// Null or empty text is ignored; otherwise the text is trimmed and copied on the
			// view's thread.
			if (!TextUtils.isEmpty(params[1])) {
				final String clipData = params[1].trim();
				webView.post(new Runnable() {
					@Override
					public void run() {
						ClipboardManager cm =  (ClipboardManager) webView.getContext()
								.getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData data = ClipData.newPlainText("_wingClip", clipData);
						cm.setPrimaryClip(data);
					}
				});
			}
		} else if (method.equals("zoomToNormal")) {
			// 滚动回页面原点
			webView.post(new Runnable() {
				@Override
				public void run() {
					// Scrolls the inner core view back to the page origin.
					webView.getCoreView().scrollTo(0, 0);
				}
			});
		} else if (method.equals("setZoomSupport")) {
			// 滚动回页面原点
			webView.post(new Runnable() {
				@Override
				public void run() {
					webView.getCoreView().scrollTo(0, 0);
				}
			});
		}
		return result;
	}

	/**
	 * The request code pairs the "open" listener with its child activity; the two result codes
	 * tell finish from cancel.
	 */
	public static final int OPEN_ACTIVITY_CODE = 3000;
	public static final int OPEN_FINISH_CODE = 3001;
	public static final int OPEN_CANCEL_CODE = 3002;

	public static final String FINISH_DATA = "FINISH_DATA";
	private static final String TAG = "UIHandler";

	private static String escapeJsString(String s) {
		StringBuilder out = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '\\':
					out.append("\\\\");
					break;
				case '\'':
					out.append("\\'");
					break;
				case '"':
					out.append("\\\"");
					break;
				case '\n':
					out.append("\\n");
					break;
				case '\r':
					out.append("\\r");
					break;
				default:
					if (ch < 0x20 || ch == 0x2028 || ch == 0x2029) {
						out.append(String.format("\\u%04x", (int) ch));
					} else {
						out.append(ch);
					}
			}
		}
		return out.toString();
	}

	@Override
	public String getAPIName() {
		return "ui";
	}
}
