/*
 * Bean that fastjson fills from a layout file. A row missing from the JSON stays null, so callers
 * of get or of the getters must handle null.
 */
package com.alibaba.android.wing.product.model;

/**
 * Three-row page layout read from {@code <page>/layouts/<view_mode>.json}:
 * {@code {"header": {...}, "main": {...}, "footer": {...}}}, each part optional.
 */
public class Layout {

    /**
     * The rows; the names are the JSON keys.
     */
    public enum Type {
        header, main, footer
    }

    private LayoutInfo header;
    private LayoutInfo main;
    private LayoutInfo footer;

    public LayoutInfo get(Type type) {
        // The default branch serves footer, since the enum has only three values. A null type
        // throws NullPointerException from the switch.
        switch (type) {
            case header:
                return header;
            case main:
                return main;
            default:
                return footer;
        }
    }

    public LayoutInfo getHeader() {
        return header;
    }

    public void setHeader(LayoutInfo header) {
        this.header = header;
    }

    public LayoutInfo getMain() {
        return main;
    }

    public void setMain(LayoutInfo main) {
        this.main = main;
    }

    public LayoutInfo getFooter() {
        return footer;
    }

    public void setFooter(LayoutInfo footer) {
        this.footer = footer;
    }
}
