package com.alibaba.android.wing.hybrid.eventbus.message;

/**
 * Marks a message handled by {@code onEventBackgroundThread} off the main thread.
 */
public interface HybridBackgroundThreadMessage extends HybridBaseMessage {
}
