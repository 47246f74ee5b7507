/*
 * Decides whether a product resource needs a logged-in user. getAccessType walks the product's
 * access configs in order, and the first one whose pattern equals the resource (for exact configs)
 * or prefixes it decides between NEED and NONEED; DEFAULT applies otherwise. check throws
 * UnLoginException only for NEED, when the loginHelper bean is missing or reports no login, so
 * DEFAULT and NONEED both pass.
 */
package com.alibaba.android.wing.product.impl;

import com.alibaba.android.wing.BeanFactory;
import com.alibaba.android.wing.exception.UnLoginException;
import com.alibaba.android.wing.product.AccessService;
import com.alibaba.android.wing.product.model.Product;
import com.alibaba.android.wing.product.model.WingURLAccessConfig;
import com.alibaba.android.wing.util.apibridge.LoginHelper;

import java.util.List;

public class WingURLAccessService implements AccessService {

    public static final String PREFIX_NEED = "NEED:";
    public static final String PREFIX_NO_NEED = "NONEED:";

    public WingURLAccessService() {

    }

    public void init(Product product) {

    }

    public void init() {

    }

    public boolean needCheck(Product product, String res) {
        return AccessType.NEED.equals(getAccessType(product, res));
    }

    public void check(Product product, String res) throws UnLoginException {
        if (needCheck(product, res)) {
            LoginHelper loginHelper = (LoginHelper) BeanFactory
                    .getBean("loginHelper");
            if (loginHelper != null && loginHelper.isLogin()) {
            } else {
                throw new UnLoginException();
            }
        }
    }

    @Override
    public AccessType getAccessType(Product product, String res) {
        // A null or blank resource is rejected before the product is read, and the product itself
        // must not be null.
        if (res == null || res.trim().length() == 0) {
            throw new IllegalArgumentException("res can't be null or empty.");
        }
        List<WingURLAccessConfig> configs = product.accessWingURLAccessConfigs;
        if (configs != null) {
            // Order decides the result: a prefix config /pages listed before an exact config
            // /pages/order also captures /pages/order.
            for (WingURLAccessConfig wingURLAccessConfig : configs) {
                if (wingURLAccessConfig.exact) {
                    if (res.equals(wingURLAccessConfig.pattern)) {
                        return wingURLAccessConfig.needAuth ? AccessType.NEED
                                : AccessType.NONEED;
                    }
                } else {
                    if (res.startsWith(wingURLAccessConfig.pattern)) {
                        return wingURLAccessConfig.needAuth ? AccessType.NEED
                                : AccessType.NONEED;
                    }
                }
            }
            return AccessType.DEFAULT;
        }
        return AccessType.DEFAULT;
    }
}
