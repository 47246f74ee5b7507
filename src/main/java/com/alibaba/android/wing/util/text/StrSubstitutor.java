/*
 * Expands placeholders in a single left-to-right scan over the source, copying the text between
 * matches unchanged.
 */
package com.alibaba.android.wing.util.text;

import java.util.Map;

/**
 * Replaces {@code ${name}} variables in a text with values from a map. Unknown variables are left
 * as they are; values are inserted as is, without further substitution.
 */
public class StrSubstitutor {
    private final Map<String, String> values;

    public StrSubstitutor(Map<String, String> values) {
        this.values = values;
    }

    public String replace(String source) {
        if (source == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(source.length());
        int pos = 0;
        while (true) {
            int start = source.indexOf("${", pos);
            // A ${ with no later } ends the scan, so the rest, e.g. "a ${b", is copied verbatim.
            int end = start < 0 ? -1 : source.indexOf('}', start + 2);
            if (end < 0) {
                break;
            }
            String value = values.get(source.substring(start + 2, end));
            // With {a: "1"}, "x${a}y${b}z" becomes "x1y${b}z"; a null map value counts as unknown.
            sb.append(source, pos, start).append(value != null ? value : source.substring(start, end + 1));
            pos = end + 1;
        }
        // Appends whatever follows the last placeholder.
        return sb.append(source, pos, source.length()).toString();
    }
}
