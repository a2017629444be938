// Stand-in for the event-center runtime: the bus's thread modes.
package com.growingio.eventcenter.bus;

public enum ThreadMode {
    POSTING, MAIN, BACKGROUND, ASYNC
}
