/*
 * getExceptionMsg never returns null; a throwable with no message gives its class name, for
 * example java.lang.NullPointerException.
 */
package com.alibaba.android.wing.util;

/**
 * Turns failures into the message text that bridge results carry.
 */
public class ErrorCode {

    /** The throwable's message, or its class name when it has none. */
    public static String getExceptionMsg(Throwable e) {
        String msg = e.getMessage();
        return msg != null ? msg : e.getClass().getName();
    }
}
