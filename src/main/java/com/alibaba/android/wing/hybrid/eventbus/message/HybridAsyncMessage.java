package com.alibaba.android.wing.hybrid.eventbus.message;

/**
 * Marks a message handled by {@code onEventAsync} on a thread of its own.
 */
public interface HybridAsyncMessage extends HybridBaseMessage {
}
