/*
 * Holds the last String delivered to its subscriber method, which the build test reads back.
 */
package com.example.app;

import com.growingio.cp_annotation.Subscribe;

public class MessageListener {
    public String received;

    @Subscribe
    public void onMessage(String message) {
        received = message;
    }
}
