package com.alibaba.android.wing.exception;

/**
 * Thrown by a URL filter that declines a URL: the URL is not rewritten and is handled as it is.
 */
public class NoRewriteException extends Exception {
}
