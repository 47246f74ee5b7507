/*
 * Answers the "loginhelper" bridge call by asking the "loginHelper" bean from BeanFactory either
 * to start a login from the web view's activity or to report whether the user is logged in. The
 * first parameter selects the action and must be present.
 */
package com.alibaba.android.wing.jsbridge.nativeapi;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.jsbridge.JSBridgeContext;
import com.alibaba.android.wing.jsbridge.JSBridgeWebViewContext;
import com.alibaba.android.wing.jsbridge.JSNativeInterface;
import com.alibaba.android.wing.jsbridge.JSNativeResult;
import com.alibaba.android.wing.util.apibridge.LoginHelper;

public class LoginHelperHandler implements JSNativeInterface {

    @Override
    public JSNativeResult handler(JSBridgeContext context, String... params) {
        String type = params[0];
        LoginHelper helper = BeanFactory.getBean("loginHelper");
        // "doLogin" returns null, so the page gets no result. Any login outcome would have to come
        // from the helper itself.
        if ("doLogin".equals(type)) {
            if (helper != null) {
                helper.doLogin(((JSBridgeWebViewContext) context).getWebView().getWingContext().getActivity());
            }
        } else if ("isLogin".equals(type)) {
            // Without a registered helper the answer is "false" rather than an error.
            boolean isLogin = false;
            if (helper != null) {
                isLogin = helper.isLogin();
            }
            JSNativeResult result = new JSNativeResult();
            result.setSuccess(true);
            // The flag is sent as the string "true" or "false".
            result.setData(Boolean.toString(isLogin));
            return result;
        }
        // Unknown action names fall through to a null result.
        return null;
    }

    @Override
    public String getAPIName() {
        return "loginhelper";
    }
}
