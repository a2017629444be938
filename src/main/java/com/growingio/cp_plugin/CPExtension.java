/*
 * Holds the values a build script writes into the cpInfo extension that CPPlugin registers, which
 * CPPlugin hands to PluginConfig once the project is evaluated.
 */
package com.growingio.cp_plugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CPExtension {
    private static final String TAG = "CPExtension:";
    public String componentIndexPackage = null;
    public List<String> transformPackages = new ArrayList<>();
    public Set<String> componentNames = new HashSet<>();
    public Map<String, Object> configuration;

    public void addComponent(String component) {
        this.componentNames.add(component);
    }

    /**
     * Joins every configuration entry as "key:K value:V;   " and prints the result with the tag; a
     * map {a=1} gives "key:a value:1;   ". A null configuration returns an empty string and prints
     * nothing.
     */
    public String toString() {
        String result = "";
        if (this.configuration == null) {
            return "";
        } else {
            Iterator iterator = this.configuration.keySet().iterator();

            while(iterator.hasNext()) {
                // Each key is cast to String, so a map holding a non-String key throws
                // ClassCastException here.
                String key = (String)iterator.next();
                result = result + "key:" + key + " value:" + this.configuration.get(key) + ";   ";
            }

            System.out.println(TAG+"mapToString:" + result);
            return result;
        }
    }

}
