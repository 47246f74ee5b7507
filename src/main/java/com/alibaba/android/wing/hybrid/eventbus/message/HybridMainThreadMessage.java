package com.alibaba.android.wing.hybrid.eventbus.message;

/**
 * Marks a message handled by {@code onEventMainThread} on the main thread.
 */
public interface HybridMainThreadMessage extends HybridBaseMessage {
}
