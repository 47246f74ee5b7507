package com.alibaba.android.wing.hybrid.eventbus;

/**
 * The constant order is also the ordinal order, so inserting a constant shifts the ordinal() of
 * every constant after it.
 */
public enum ThreadMode {
    /**
     * Subscriber will be called in the same thread, which is posting the event. Event handlers using this mode must
     * return quickly to avoid blocking the posting thread, which may be the main thread.
     */
    PostThread,

    /**
     * Subscriber will be called in Android's main thread (sometimes referred to as UI thread). Event handlers using
     * this mode must return quickly to avoid blocking the main thread.
     */
    MainThread,

    /**
     * Subscriber will be called in a background thread. Event handlers using this mode should try to return quickly to
     * avoid blocking the background thread.
     */
    BackgroundThread,

    /**
     * Event handler methods are called in a separate thread, independent from the posting thread and the main thread.
     */
    Async
}
