/*
 * Serves the huoyan bridge API by starting, from the web view's hosting activity, whatever
 * activity handles a fixed intent action; the context must be a JSBridgeWebViewContext or the cast
 * throws.
 */
package com.alibaba.android.wing.jsbridge.nativeapi.huoyan;

import android.content.Intent;

import com.alibaba.android.wing.jsbridge.JSBridgeContext;
import com.alibaba.android.wing.jsbridge.JSBridgeWebViewContext;
import com.alibaba.android.wing.jsbridge.JSNativeInterface;
import com.alibaba.android.wing.jsbridge.JSNativeResult;

public class HuoyanHandler implements JSNativeInterface {

	@Override
	public JSNativeResult handler(JSBridgeContext context,
			String... params) {
		String ACTION = "android.alibaba.action.capturecode";
		// An implicit intent: startActivity throws ActivityNotFoundException when no installed
		// activity handles this action.
		Intent intent = new Intent(ACTION);
		((JSBridgeWebViewContext) context).getWebView()
				.getWingContext().getActivity().startActivity(intent);
		return null;
	}

	@Override
	public String getAPIName() {
		return "huoyan";
	}

}
