// Stand-in for the event-center runtime: one subscriber method, as get$SubscriberMethods builds it.
package com.growingio.eventcenter.bus;

public class SubscriberMethod {
    public final String methodName;
    public final Class eventType;
    public final String methodString;
    public final ThreadMode threadMode;
    public final int priority;
    public final boolean sticky;

    public SubscriberMethod(String methodName, Class eventType, String methodString,
                            ThreadMode threadMode, int priority, boolean sticky) {
        this.methodName = methodName;
        this.eventType = eventType;
        this.methodString = methodString;
        this.threadMode = threadMode;
        this.priority = priority;
        this.sticky = sticky;
    }
}
