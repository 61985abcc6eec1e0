package com.vmware.voss.model;

/**
 * A storage platform type and whether it is enabled in this deployment. The list of platforms
 * is filtered by field name, so the fields are name and enabled.
 */
public class Platform {

    private String name;
    private boolean enabled;

    public Platform() {
    }

    public Platform(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
