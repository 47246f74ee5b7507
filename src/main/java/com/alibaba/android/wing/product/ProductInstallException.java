/*
 * Checked failure of product installation, with or without the underlying cause kept for stack
 * traces.
 */
package com.alibaba.android.wing.product;

/**
 * Thrown when a product file cannot be installed.
 */
public class ProductInstallException extends Exception {

    public ProductInstallException(String message) {
        super(message);
    }

    public ProductInstallException(String message, Throwable cause) {
        super(message, cause);
    }
}
