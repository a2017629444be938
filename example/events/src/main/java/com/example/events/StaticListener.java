/*
 * A static subscriber reached through StaticSubscriberCenter; each class loader keeps its own
 * received value.
 */
package com.example.events;

import com.growingio.cp_annotation.Subscribe;

public class StaticListener {
    public static Object received;

    @Subscribe
    public static void onText(String text) {
        received = text;
    }
}
