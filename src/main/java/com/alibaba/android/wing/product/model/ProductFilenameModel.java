/*
 * Parses and builds product package file names around one regular expression. generateByFilename
 * fills every field from the match groups, and generateByParams goes the other way and builds the
 * name without the .gz suffix.
 */
package com.alibaba.android.wing.product.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The parts of a product file name: {@code <name>-<type>-<ver>.wz} for a full package or
 * {@code <name>-<type>-<from>_<to>.wz} for a diff, either one optionally ending in {@code .gz}.
 */
public class ProductFilenameModel {

    /**
     * Groups: 1 name, 2 type, 3 begin version (diff only), 4 end version.
     */
    public static final Pattern PRODUCT_FILENAME_PATTERN = Pattern.compile(
            "^(.+)-(\\w+)-(?:(\\d+(?:\\.\\d+)*)_)?(\\d+(?:\\.\\d+)*)\\.wz(?:\\.gz)?$");

    public String name;
    public String type;
    /**
     * Version the diff applies to; null for a full package.
     */
    public String beginVersion;
    public String endVersion;
    public String filename;

    /**
     * Parses a file name, or returns null when it does not have the product file form.
     */
    public static ProductFilenameModel generateByFilename(String filename) {
        if (filename == null) {
            return null;
        }
        // Group 1 is greedy and the type cannot contain '-', so 'my-shop-base-1.2_1.3.wz.gz' gives
        // name 'my-shop', type 'base', begin '1.2' and end '1.3'.
        Matcher matcher = PRODUCT_FILENAME_PATTERN.matcher(filename);
        if (!matcher.matches()) {
            return null;
        }
        ProductFilenameModel model = new ProductFilenameModel();
        model.name = matcher.group(1);
        model.type = matcher.group(2);
        // Null when the optional diff group took no part in the match, which means a full package.
        model.beginVersion = matcher.group(3);
        model.endVersion = matcher.group(4);
        model.filename = filename;
        return model;
    }

    /**
     * Builds the model of the uncompressed file; an empty {@code beginVersion} gives a full
     * package.
     */
    public static ProductFilenameModel generateByParams(String name, String type, String beginVersion, String endVersion) {
        ProductFilenameModel model = new ProductFilenameModel();
        model.name = name;
        model.type = type;
        model.beginVersion = beginVersion;
        model.endVersion = endVersion;
        // Null and empty both mean full. For example, ('shop', 'base', '', '2.0') gives
        // shop-base-2.0.wz, and ('shop', 'base', '1.0', '2.0') gives shop-base-1.0_2.0.wz.
        boolean isDiff = beginVersion != null && beginVersion.length() > 0;
        model.filename = name + '-' + type + '-' + (isDiff ? beginVersion + '_' : "") + endVersion + ".wz";
        return model;
    }
}
