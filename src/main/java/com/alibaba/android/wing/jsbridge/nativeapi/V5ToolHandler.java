/*
 * Native tool API. The createShortCut action reads companyurl from its JSON argument and passes
 * it, with the caller's context, to the shortcut bean; other actions return success false.
 */
package com.alibaba.android.wing.jsbridge.nativeapi;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.jsbridge.JSBridgeContext;
import com.alibaba.android.wing.jsbridge.JSNativeInterface;
import com.alibaba.android.wing.jsbridge.JSNativeResult;
import com.alibaba.android.wing.uibridge.ui.util.ShortcutUtil;
import com.alibaba.fastjson.JSON;

/**
 * JS API {@code v5tool}. {@code createShortCut} takes the JSON in its second argument and adds a
 * home-screen shortcut to its {@code companyurl} through the {@code shortcutUtil} bean.
 */
public class V5ToolHandler implements JSNativeInterface {

    @Override
    public JSNativeResult handler(JSBridgeContext context, String... params) {
        JSNativeResult result = new JSNativeResult();
        if ("createShortCut".equals(params[0])) {
            // The bean is looked up on each call under the key ShortcutUtil.API rather than held
            // in a field.
            ShortcutUtil shortcutUtil = BeanFactory.getBean(ShortcutUtil.API);
            shortcutUtil.createShortCut(context.getContext(), JSON.parseObject(params[1]).getString("companyurl"));
            // Success is set once the call returns without throwing.
            result.setSuccess(true);
        }
        return result;
    }

    @Override
    public String getAPIName() {
        return "v5tool";
    }
}
