package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.vmware.voss.model.DataType;

import java.util.Date;

/**
 * A folder of a bucket as kept in the local database: its full path, its name (the key prefix
 * ending in "/"), the parent path, the number of entries directly below it, and whether it is
 * virtual (has no object of its own).
 */
@DataType(value = "folder", filterProperties = {"name", "parent", "lastModified"},
        sortableProperties = {"name", "parent", "lastModified"})
public class Folder {

    private String path;

    private String name;

    private String parent;

    private Integer count;

    private Boolean virtual;

    // The 'Z' is a literal, so the text is UTC only when the mapper formats in UTC (the default).
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    private Date lastModified;

    /**
     * Stored folders carry no OVA origin, so this stays false.
     */
    private boolean fromOVA;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Boolean getVirtual() {
        return virtual;
    }

    public void setVirtual(Boolean virtual) {
        this.virtual = virtual;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public boolean getFromOVA() {
        return fromOVA;
    }
}
