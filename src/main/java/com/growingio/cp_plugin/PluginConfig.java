/*
 * Holds the plugin extension settings and decides which classes the bytecode rewrite may touch,
 * based on the configured transform package prefixes plus the event-center meta package.
 */
package com.growingio.cp_plugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PluginConfig {
    private CPExtension cpExtension;
    private Set<String> componentIndexInternalNames = new HashSet<>();

    public static final String STATIC_SUBSCRIBER_CENTER = "com/growingio/eventcenter/bus/meta/StaticSubscriberCenter";


    public void setCPExtension(CPExtension cpExtension) {
        this.cpExtension = cpExtension;
        componentIndexInternalNames.clear();
    }

    /**
     * Returns null when no extension has been set.
     */
    public List<String> getTransformPackage() {
        if (cpExtension != null) {
            return cpExtension.transformPackages;
        }
        return null;
    }


    /**
     * "com/foo/Bar" becomes "com.foo.Bar" and matches a configured "com.foo"; with no extension
     * set, even meta-package classes return false.
     */
    public boolean isTransFormClass(String internalName) {
        String className = internalName.replace('/', '.');

        if (cpExtension == null) {
            return false;
        }

        for (String pkName : cpExtension.transformPackages) {
            if (className.startsWith(pkName)) {
                return true;
            }
        }

        if (className.startsWith("com.growingio.eventcenter.bus.meta")) {
            return true;
        }

        return false;
    }

}
