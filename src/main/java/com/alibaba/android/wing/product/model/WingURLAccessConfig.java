/*
 * Plain mutable record with public fields; they stay false or null until set.
 */
package com.alibaba.android.wing.product.model;

/**
 * One line of a product's {@code config/access.txt}: whether URLs equal to (exact) or starting
 * with {@code pattern} need a signed-in user.
 */
public class WingURLAccessConfig {
    public boolean needAuth;
    public String pattern;
    public boolean exact;
}
