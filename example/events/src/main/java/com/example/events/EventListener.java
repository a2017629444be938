/*
 * Two instance subscribers with non-default threadMode, priority and sticky values, which the
 * build test expects copied into get$SubscriberMethods; each stores its event in received.
 */
package com.example.events;

import com.growingio.cp_annotation.Subscribe;
import com.growingio.cp_annotation.ThreadMode;

public class EventListener {
    public Object received;

    @Subscribe(threadMode = ThreadMode.MAIN, priority = 2)
    public void onText(String text) {
        received = text;
    }

    @Subscribe(threadMode = ThreadMode.ASYNC, sticky = true)
    public void onNumber(Integer number) {
        received = number;
    }
}
