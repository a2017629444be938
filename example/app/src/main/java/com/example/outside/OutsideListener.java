/*
 * A subscriber whose class file the build test expects to stay byte-for-byte as javac wrote it.
 */
package com.example.outside;

import com.growingio.cp_annotation.Subscribe;

/**
 * Outside cpInfo's transformPackages, so the plugin leaves it as it is.
 */
public class OutsideListener {
    @Subscribe
    public void onMessage(String message) {
    }
}
