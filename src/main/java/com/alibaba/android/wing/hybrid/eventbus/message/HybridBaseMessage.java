package com.alibaba.android.wing.hybrid.eventbus.message;

/**
 * Root of the bus messages; {@code onEvent(HybridBaseMessage)} runs on the posting thread.
 */
public interface HybridBaseMessage {
}
