package com.vmware.voss.model;

/**
 * An object storage device of a platform, known by its id.
 */
public class Osd {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
