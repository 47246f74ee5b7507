/*
 * Serves the shake bridge API and picks its action from params[0], which must be present. start
 * creates one ShakeListener per handler on first use, keeps the vibrator service and registers a
 * callback; on every shake that callback sets callback to onShake in the result already returned
 * and pushes that same result object to JS under the request's callback id. vibrator and music
 * stop listening, vibrate for 350 ms if start ran before, and clear the vibrator; silent and any
 * other value only stop listening and clear it.
 */
package com.alibaba.android.wing.jsbridge.nativeapi.shake;

import android.app.Service;
import android.os.Vibrator;

import com.alibaba.android.wing.jsbridge.JSBridgeContext;
import com.alibaba.android.wing.jsbridge.JSBridgeWebViewContext;
import com.alibaba.android.wing.jsbridge.JSNativeInterface;
import com.alibaba.android.wing.jsbridge.JSNativeResult;
import com.alibaba.android.wing.uibridge.ui.webview.WingWebView;
import com.alibaba.android.wing.util.Setting;

import java.util.HashMap;
import java.util.Map;

public class ShakeHandler implements JSNativeInterface{
	/**
	 * Set only by start and cleared by every other command, so each start is followed by at most
	 * one vibration.
	 */
	Vibrator vibrator=null;
	ShakeListener shake;
	private void init(){
		if(shake==null){
			shake = new ShakeListener(Setting.getContext());
		}
	}
	@Override
	public JSNativeResult handler(final JSBridgeContext context,String...params) {
		init();
		final JSNativeResult result = new JSNativeResult();
		result.setSuccess(true);
		final Map<String, String> json = new HashMap<String, String>();

		result.data = json;
		if(params[0].equals("start")){
			vibrator = (Vibrator) Setting.getContext().getSystemService(Service.VIBRATOR_SERVICE);
			shake.setOnShakeListener( new ShakeListener.OnShakeListener() {
				public void onShake() {
					WingWebView mainWebView = ((JSBridgeWebViewContext)context).getWebView();
					if(mainWebView != null && mainWebView.getJsBridge() != null) {
						json.put("callback", "onShake");
						mainWebView.getJsBridge().callJS(context.getCallbackID(), result);
					}
				}
			});
			shake.start();
		}else if(params[0].equals("vibrator")){
			shake.stop();
			if(vibrator!=null){
				vibrator.vibrate(350);
				vibrator=null;
				result.success=true;
				json.put("callback", "success");
			}
		}else if(params[0].equals("music")){
			shake.stop();
			if(vibrator!=null){
				vibrator.vibrate(350);
				vibrator=null;
				result.success=true;
				json.put("callback", "success");
			}
		}else if(params[0].equals("silent")){
			shake.stop();
			vibrator=null;
			result.success=true;
			json.put("callback", "success");
		}else{
			shake.stop();
			vibrator=null;
		}
		return result;
	}

	@Override
	public String getAPIName() {
		return "shake";
	}


}
