/*
 * Answers JS bridge calls registered under the API name "product", choosing an action from
 * args[0]. "getAll" returns the product manager's product names with success set, and "error"
 * writes args[1] to the log.
 */
package com.alibaba.android.wing.product.util;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.jsbridge.JSBridgeContext;
import com.alibaba.android.wing.jsbridge.JSNativeInterface;
import com.alibaba.android.wing.jsbridge.JSNativeResult;
import com.alibaba.android.wing.util.log.WingLOG;

/**
 *
 * 连接产品包管理器和JS的桥接类
 *
 */
public class ProductHandler implements JSNativeInterface {

    @Override
    public JSNativeResult handler(JSBridgeContext context, String... args) {
        // Other actions return this result as created, without setting success.
        JSNativeResult result = new JSNativeResult();
        // args must contain at least one element; an empty array throws
        // ArrayIndexOutOfBoundsException.
        String action = args[0];
        if (action.equals("getAll")) {
            result.data = BeanFactory.productManager.getAllProductName();
            result.success = true;
        } else if (action.equals("error") && (args[1] != null)) {
            // 记录JS打印log
            if (args[1] != null) {
                WingLOG.e("js", args[1]);
            }
        } else if (action.equals("getHtml")) {
        }

        return result;
    }

    @Override
    public String getAPIName() {
        return "product";
    }
}
