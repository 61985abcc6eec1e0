package com.vmware.voss.k8s.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a nested map meant to be written as YAML, e.g. Helm chart values. Keys keep the order
 * they were put in.
 */
public class YamlMapBuilder {
    private final Map<String, Object> map = new LinkedHashMap<>();

    /**
     * Puts the value, replacing any earlier value of the key, and returns this builder.
     */
    public YamlMapBuilder put(String key, Object value) {
        map.put(key, value);
        return this;
    }

    /**
     * Puts the value only when condition is true; returns this builder either way.
     */
    public YamlMapBuilder putIf(String key, Object value, boolean condition) {
        if (condition) {
            map.put(key, value);
        }
        return this;
    }

    /**
     * Returns the map built so far, not a copy.
     */
    public Map<String, Object> build() {
        return map;
    }
}
