// Stand-in for the event-center runtime: what the plugin makes each subscriber class implement.
package com.growingio.eventcenter.bus.meta;

import com.growingio.eventcenter.bus.SubscriberMethod;

public interface Subscriber {
    void do$Action(String methodString, Object event);

    SubscriberMethod[] get$SubscriberMethods();
}
