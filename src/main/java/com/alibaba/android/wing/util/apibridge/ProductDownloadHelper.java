package com.alibaba.android.wing.util.apibridge;

/**
 * Fetches a product a URL needs before it is opened, bean {@code productDownloadHelper}.
 */
public interface ProductDownloadHelper {

    /** True when {@code url} belongs to a product that is not installed yet. */
    boolean needDownload(String url);

    /** Runs {@code thenLoad} once the product of {@code url} is available. */
    void checkBeforeLoadUrl(String url, Runnable thenLoad);
}
