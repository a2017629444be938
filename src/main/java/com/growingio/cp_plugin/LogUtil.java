/*
 * Holds one Gradle logger for shared use; the first init call wins, later calls are ignored, and
 * getInstance throws NullPointerException before init.
 */
package com.growingio.cp_plugin;

import org.gradle.api.logging.Logger;

public class LogUtil {
    private static LogUtil instance;
    private Logger logger;

    public static void init(Logger logger) {
        if (instance == null) {
            synchronized (LogUtil.class) {
                if (instance == null) {
                    instance = new LogUtil(logger);
                }
            }
        }
    }

    private LogUtil(Logger logger) {
        this.logger = logger;
    }

    public static Logger getInstance() {
        return instance.logger;
    }
}
