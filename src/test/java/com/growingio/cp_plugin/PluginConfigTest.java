/*
 * Checks which internal class names PluginConfig marks for transformation and how CPExtension
 * prints its configuration.
 */
package com.growingio.cp_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

public class PluginConfigTest {

    @Test
    public void transformClassesAreChosenByPrefixOnceConfigured() {
        PluginConfig config = new PluginConfig();
        // With no extension set, not even the center class is chosen.
        assertFalse(config.isTransFormClass(PluginConfig.STATIC_SUBSCRIBER_CENTER));

        CPExtension extension = new CPExtension();
        extension.transformPackages.add("com.foo");
        config.setCPExtension(extension);
        // Matching is a plain prefix on slash-separated names, so com.foo also takes com/foobar/A.
        assertTrue(config.isTransFormClass("com/foobar/A"));
        assertFalse(config.isTransFormClass("org/foo/A"));
        assertTrue(config.isTransFormClass(PluginConfig.STATIC_SUBSCRIBER_CENTER));
    }

    @Test
    public void toStringFormatsConfiguration() {
        CPExtension extension = new CPExtension();
        assertEquals("", extension.toString());
        extension.configuration = Collections.<String, Object>singletonMap("a", 1);
        // Each entry prints as key:, value: and a semicolon followed by three spaces.
        assertEquals("key:a value:1;   ", extension.toString());
    }
}
