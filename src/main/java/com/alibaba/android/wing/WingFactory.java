/*
 * Returns the product plugin's mixed context when the named product has a native plugin model,
 * otherwise the given context unchanged.
 */
package com.alibaba.android.wing;

import android.content.Context;

import com.alibaba.android.wing.product.model.Product;

public class WingFactory {
    public static Context wrapperContextWithProductAPK(Context context, String productName) {
        Product product = BeanFactory.productManager.getProductByName(productName);
        if (product != null && product.wingPluginNativeModel != null) {
            return product.wingPluginNativeModel.getMixContext(context);
        } else {
            return context;
        }
    }
}
