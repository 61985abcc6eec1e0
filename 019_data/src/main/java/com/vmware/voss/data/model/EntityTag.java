package com.vmware.voss.data.model;

import java.io.Serializable;

/**
 * A key/value pair attached to a stored entity. Entities keep lists of tags in serialized list
 * columns, so this class must stay Serializable.
 */
public class EntityTag implements Serializable {
    private static final long serialVersionUID = 1L;

    private String key;
    private String value;

    public EntityTag(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
