// Stand-in for the event-center runtime: the plugin replaces both bodies with the static
// subscribers it collects.
package com.growingio.eventcenter.bus.meta;

import com.growingio.eventcenter.bus.SubscriberMethod;

public class StaticSubscriberCenter implements Subscriber {
    @Override
    public void do$Action(String methodString, Object event) {
    }

    @Override
    public SubscriberMethod[] get$SubscriberMethods() {
        return new SubscriberMethod[0];
    }
}
