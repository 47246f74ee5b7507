/*
 * Value object for one index entry, Serializable so that Product can write whole index maps to an
 * object stream. The factories make directory and delete items with a null filename and an empty
 * range, so only TYPE_FILE items point at bytes. equals and hashCode compare all four fields, so
 * two items are equal only when they name the same slice of the same file with the same type.
 */
package com.alibaba.android.wing.product.model;

import java.io.Serializable;

/**
 * One entry of a product's index: a byte slice {@code [startIdx, startIdx + size)} of the product
 * file {@code filename}, a directory, or (in a diff package) a delete marker.
 */
public class ProductIndexItem implements Serializable {
    /**
     * Kept fixed so indexes written by Product stay readable; any field change must keep the
     * stream form compatible, or saved indexes fail to load.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The file and delete kinds are package-private and TYPE_DIRECTORY is public. Product's merge
     * treats any value other than 0 or 1 as a delete.
     */
    static final int TYPE_FILE = 0;
    public static final int TYPE_DIRECTORY = 1;
    static final int TYPE_DELETE = -1;

    public String filename;
    public int startIdx;
    public int size;
    public int type;

    public ProductIndexItem(String filename, int startIdx, int size) {
        this(filename, startIdx, size, TYPE_FILE);
    }

    private ProductIndexItem(String filename, int startIdx, int size, int type) {
        this.filename = filename;
        this.startIdx = startIdx;
        this.size = size;
        this.type = type;
    }

    /**
     * Item of a {@code pages/<p>} or {@code modules/<m>} directory.
     */
    public static ProductIndexItem generateDirectoryProductIndexItem() {
        return new ProductIndexItem(null, 0, 0, TYPE_DIRECTORY);
    }

    /**
     * Item of a diff package that removes its path from the installed index.
     */
    public static ProductIndexItem generateDeleteProductIndexItem() {
        return new ProductIndexItem(null, 0, 0, TYPE_DELETE);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProductIndexItem)) {
            return false;
        }
        ProductIndexItem other = (ProductIndexItem) o;
        return startIdx == other.startIdx && size == other.size && type == other.type
                && (filename == null ? other.filename == null : filename.equals(other.filename));
    }

    @Override
    public int hashCode() {
        int result = filename == null ? 0 : filename.hashCode();
        result = 31 * result + startIdx;
        result = 31 * result + size;
        return 31 * result + type;
    }

    @Override
    public String toString() {
        return "ProductIndexItem{filename=" + filename + ", startIdx=" + startIdx + ", size=" + size
                + ", type=" + type + "}";
    }
}
