package com.alibaba.android.wing.product.util;

import java.util.List;

/**
 * Builds the download URLs of a product package, bean {@code productDownloadURLHelperAPI}.
 */
public interface ProductDownloadURLHelperAPI {

    /**
     * Same as the five-argument form with type {@code base}.
     */
    List<String[]> generateDownloadUrl(String productName, String currentVersion, String targetVersion, boolean needCDN);

    /**
     * Returns {@code {fileName, url}} pairs in the order to try (diff package first when
     * {@code currentVersion} is set), or null when name or target version is empty.
     */
    List<String[]> generateDownloadUrl(String productName, String type, String currentVersion, String targetVersion, boolean needCDN);
}
