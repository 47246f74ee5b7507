/*
 * Wraps one private greenrobot bus so that each page or global bus delivers only its own events,
 * and makes registration idempotent.
 */
package com.alibaba.android.wing.hybrid.eventbus;

/**
 * A page or global event bus, handing on to greenrobot EventBus. Subscriber methods are found by
 * name, one per {@link ThreadMode}: {@code onEvent}, {@code onEventMainThread},
 * {@code onEventBackgroundThread} and {@code onEventAsync}, each public with one parameter, and
 * receive every event whose class, superclass or interface is that parameter type.
 */
public class EventBus {

    /**
     * A new instance rather than greenrobot's default one, so events posted here never reach
     * subscribers of another bus.
     */
    private final de.greenrobot.event.EventBus bus = new de.greenrobot.event.EventBus();

    public void register(Object subscriber) {
        register(subscriber, 0);
    }

    /**
     * Subscribers with a higher priority get an event first. An object that is already registered
     * stays registered with its first priority, since components register both themselves and
     * through their owners.
     */
    public synchronized void register(Object subscriber, int priority) {
        // Checking and registering under the lock makes the pair atomic. greenrobot throws when an
        // object is registered twice, which a repeated register call would otherwise cause.
        if (!bus.isRegistered(subscriber)) {
            bus.register(subscriber, priority);
        }
    }

    /** May be called during delivery; an object that is not registered is ignored. */
    public void unregister(Object subscriber) {
        bus.unregister(subscriber);
    }

    /**
     * Main-thread subscribers run before this returns when it is called on the main thread.
     * Background subscribers run one at a time. Exceptions thrown by subscribers are logged.
     */
    public void post(Object event) {
        bus.post(event);
    }
}
