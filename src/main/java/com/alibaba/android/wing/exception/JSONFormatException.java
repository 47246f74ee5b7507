package com.alibaba.android.wing.exception;

/**
 * Thrown when a data source answers with text that is not valid JSON.
 */
public class JSONFormatException extends Exception {
}
