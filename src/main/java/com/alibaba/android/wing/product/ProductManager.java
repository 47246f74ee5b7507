package com.alibaba.android.wing.product;

import com.alibaba.android.wing.product.model.Product;

import java.io.File;
import java.util.Set;

/**
 * Keeps the installed products: loads them at start, finds them by name or URL and installs
 * product files.
 */
public interface ProductManager {

    /**
     * Loads every installed product. Later calls do nothing.
     */
    void init();

    /**
     * Finds the product a {@code wz://<name>/...} or {@code http(s)://<domain>/...} URL belongs
     * to, or null.
     */
    Product getProductByUrlString(String urlStr);

    /**
     * Returns the initialised product with this name, or null when it is not installed.
     */
    Product getProductByName(String productName);

    /**
     * Installs a product file named {@code name-type-ver.wz} or {@code name-type-from_to.wz}
     * (optionally gzipped as {@code .gz}). Unless {@code isForce}, an installed product of the same
     * version is kept.
     */
    void installProductFile(File installFile, boolean isForce) throws ProductInstallException;

    /**
     * Returns the names of the installed products.
     */
    Set<String> getAllProductName();
}
