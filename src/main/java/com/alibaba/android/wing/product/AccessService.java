/*
 * Per-resource login policy of a product, answered as one of three values for the caller to act
 * on.
 */
package com.alibaba.android.wing.product;

import com.alibaba.android.wing.product.model.Product;

/**
 * Tells whether a URL of a product needs a signed-in user.
 */
public interface AccessService {

    /**
     * Answer for one URL: login needed, not needed, or not configured.
     */
    enum AccessType {
        NEED, NONEED, DEFAULT
    }

    AccessType getAccessType(Product product, String res);
}
