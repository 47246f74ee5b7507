package com.alibaba.android.wing.product;

/**
 * Fetches and installs the newest versions of the products; supplied by the host as bean
 * {@code productPullService}.
 */
public interface ProductPullService {

    /**
     * Pulls all products. The framework calls it at start and when the first page is left, each
     * time with {@code (false, false)}; the meaning of the flags is the implementation's.
     */
    void pullAll(boolean isForce, boolean isSync);
}
