/*
 * Named event sent from one component, carrying string data and a callback name, and delivered as
 * a background-thread message. Besides its fixed fields it holds two mutable values, an absolute
 * expiry timestamp and a consume count. Their atomic holders are handed out directly, so several
 * consumers can read and update them concurrently.
 */
package com.alibaba.android.wing.hybrid.eventbus.message.impl;

import com.alibaba.android.wing.hybrid.eventbus.message.HybridBackgroundThreadMessage;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class HybridEventMessage implements HybridBackgroundThreadMessage {

    public static final String CALLBACK_NAME_PREFIX = "_WHCB_";

    /**
     * Ten seconds in milliseconds, the lifetime added to the creation time.
     */
    private static final long  EXPIRE_TIME          = 10 * 1000L;

    /**
     * 事件名称
     */
    private final String name;
    /**
     * 消息来源组件的ID
     * 
     * @see com.alibaba.android.wing.hybrid.layout.component.WingHybridComponentInterface#getComponentId()
     */
    private final int    sourceId;
    /**
     * 消息所带数据
     */
    private final String data;
    /**
     * 回调方法
     */
    private final String callback;
    /**
     * 过期时间
     */
    private final AtomicLong   expireTime;
    /**
     * 消息被消费次数
     */
    private final AtomicInteger consumeCount  = new AtomicInteger(0);

    public HybridEventMessage(String name, int sourceId, String data, String callback) {
        super();
        this.name = name;
        this.sourceId = sourceId;
        this.data = data;
        this.callback = callback;
        // Expiry is in absolute epoch milliseconds: a message created at 1000000 ms expires at
        // 1010000 ms.
        this.expireTime = new AtomicLong(System.currentTimeMillis() + EXPIRE_TIME);
    }

    public String getName() {
        return name;
    }

    public int getSourceId() {
        return sourceId;
    }

    public String getData() {
        return data;
    }

    public String getCallback() {
        return callback;
    }

    /**
     * Returns the live holder rather than a value, so a change made by one receiver is seen by all
     * the others.
     */
    public AtomicLong getExpireTime() {
        return expireTime;
    }

    public AtomicInteger getConsumeCount() {
        return consumeCount;
    }

    @Override
    public String toString() {
        // Leaves out the expiry time and the consume count.
        return "HybridEventMessage [name=" + name + ", data=" + data + ", sourceId=" + sourceId + ", callback="
                + callback + "]";
    }

}
