/*
 * Flattens text to one line: CR, LF and CRLF all vanish, while tabs and other whitespace stay.
 */
package com.alibaba.android.wing.util;

/**
 * String helpers.
 */
public class StringHelper {

    /** Returns the text with its line breaks (CR and LF) removed; null stays null. */
    public static String getWithoutLineStringWithString(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("\r", "").replace("\n", "");
    }
}
