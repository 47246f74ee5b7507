/*
 * Bean that fastjson fills through its setter from a page's config JSON; flushAfterClose stays
 * false when the file leaves it out.
 */
package com.alibaba.android.wing.product.model;

/**
 * Page settings read from {@code <page>/config/<view_mode>.json}.
 */
public class PageConfig {

    /**
     * Whether the page that opened this one reloads when this one is closed.
     */
    private boolean flushAfterClose;

    public boolean isFlushAfterClose() {
        return flushAfterClose;
    }

    public void setFlushAfterClose(boolean flushAfterClose) {
        this.flushAfterClose = flushAfterClose;
    }
}
