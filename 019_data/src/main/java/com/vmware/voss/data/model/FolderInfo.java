package com.vmware.voss.data.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * A folder inside a bucket, keyed by its full path. The parent is the path of the enclosing
 * folder or bucket followed by "/". count is the number of entries directly below the folder,
 * and a virtual folder has no object of its own.
 */
@Entity
@Table(name = "folder_info", indexes = {@Index(name = "idx_folder_parent", columnList = "parent")})
public class FolderInfo implements PathAware {

    // Same length limit as the object path.
    @Id
    @Column(length = 1280)
    private String path;

    @Column(length = 1024)
    private String name;

    @Column(length = 1280)
    private String parent;

    // The count and virtual columns are also changed by native updates in the repository.
    @Column(name = "virtual")
    private Boolean virtual;

    @Column(name = "count")
    private Integer count;

    @Column(name = "last_modified")
    private Date lastModified;

    @Override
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

    public Boolean getVirtual() {
        return virtual;
    }

    public void setVirtual(Boolean virtual) {
        this.virtual = virtual;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }
}
