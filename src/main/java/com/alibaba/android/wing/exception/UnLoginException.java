package com.alibaba.android.wing.exception;

/**
 * Thrown when an action needs a signed-in user and nobody is signed in.
 */
public class UnLoginException extends Exception {
}
