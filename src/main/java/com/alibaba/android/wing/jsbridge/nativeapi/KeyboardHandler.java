/*
 * Dispatches the "keyboard" bridge call on its first parameter. listener and enter store the
 * caller's callback id on the web view for later keyboard events. hide and show toggle the soft
 * keyboard and record the state in isKeyboardOpen, go acts like the back button, and finish closes
 * the activity. Unknown types do nothing, and the call returns null in every case.
 */
package com.alibaba.android.wing.jsbridge.nativeapi;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.alibaba.android.wing.WingContextImpl;
import com.alibaba.android.wing.core.WingContext;
import com.alibaba.android.wing.jsbridge.JSBridgeContext;
import com.alibaba.android.wing.jsbridge.JSBridgeWebViewContext;
import com.alibaba.android.wing.jsbridge.JSNativeInterface;
import com.alibaba.android.wing.jsbridge.JSNativeResult;
import com.alibaba.android.wing.uibridge.ui.webview.WingWebView;

/**
 * 键盘处理 参数：go 表示返回上步,完全等同于按手机返回按钮
 */
public class KeyboardHandler implements JSNativeInterface {
    public static final String APINAME = "keyboard";


    @Override
    public JSNativeResult handler(JSBridgeContext ctx, String... params) {
        String type = params[0];
        WingWebView webView = ((JSBridgeWebViewContext)ctx).getWebView();
        if (type.equals("listener")) {//keyboardlistener
            webView.setCallbackId(ctx.getCallbackID());
        } else {
            WingContextImpl context = webView.getWingContext();
            if (type.equals("go")) {//keyboardgo
                // Back handling runs in order: the activity's own back handling first, then the
                // registered OnBackListener; the activity is finished only when neither of them
                // consumes the event.
                boolean ret = context.doActivityOnBack(System.currentTimeMillis());
                if (!ret) {
                    WingContext.OnBackListener backListener = context.getOnBackListener();
                    if (backListener == null || !backListener.onBack()) {
                        if (context.getActivity() != null)
                            context.getActivity().finish();
                    }
                }
            } else if (type.equals("enter")) {//keyboardenter
                // enter expects a second parameter holding the key code to watch; a call without
                // one throws.
                webView.setEnterCallbackID(ctx.getCallbackID());
                webView.setEnterCode(params[1]);
            } else if (type.equals("hide")) {// keyboardhide
                InputMethodManager imm = (InputMethodManager) webView
                        .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
                context.isKeyboardOpen = false;
            } else if (type.equals("show")) { //keyboardshow
                // Focus goes to the inner core view when there is one, falling back to the web
                // view itself, because the soft keyboard is shown for the focused view.
                View cv = webView.getCoreView();
                if (cv == null)
                    cv = webView;
                cv.requestFocus();
                InputMethodManager imm = (InputMethodManager) webView
                        .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(cv, 0);
                context.isKeyboardOpen = true;
            } else if (context.getActivity() != null) {
                if (type.equals("finish")) {//keyboardfinish
                    context.getActivity().finish();
                }
            }
        }
        return null;
    }

    @Override
    public String getAPIName() {
        return APINAME;
    }


}
