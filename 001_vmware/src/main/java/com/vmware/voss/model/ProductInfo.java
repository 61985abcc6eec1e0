/*
 * Plain bean with four independent fields and no checks; each setter replaces its value, and any
 * field never set reads back as null.
 */
package com.vmware.voss.model;

import java.util.Date;

/**
 * Product name, description, version and build date.
 */
public class ProductInfo {

    private String name;
    private String description;
    private String version;
    private Date buildDate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Date getBuildDate() {
        return buildDate;
    }

    /**
     * The Date reference is kept as given, so changing that Date later changes the build date
     * here.
     */
    public void setBuildDate(Date buildDate) {
        this.buildDate = buildDate;
    }
}
