// Stand-in for the event-center runtime: the annotation's thread modes, named as the bus's.
package com.growingio.cp_annotation;

public enum ThreadMode {
    POSTING, MAIN, BACKGROUND, ASYNC
}
