/*
 * Persists one object's entry in object_info, keyed by its path, adding the latest version id and
 * a version-deleted flag to the inherited columns.
 */
package com.vmware.voss.data.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * Besides the unique path index, two indexes cover lookups by bucket_path and by bucket_path with
 * last_modified.
 */
@Entity
@Table(name = "object_info", indexes = {
        @Index(columnList = "path", unique = true),
        @Index(name = "idx_bucket_path", columnList = "bucket_path"),
        @Index(name = "idx_bucket_path_last_modified", columnList = "bucket_path, last_modified")})

public class ObjectInfo extends CommonObjectInfo implements PathAware {

    // Paths are limited to 1280 characters in the column.
    @Id
    @Column(length = 1280)
    private String path;
    @Column(name = "latest_version_id", length = 1024)
    private String latestVersionId;

    // Boxed, so the column can be null as well as true or false.
    @Column(name = "version_deleted")
    private Boolean versionDeleted;

    @Override
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getLatestVersionId() {
        return latestVersionId;
    }

    public void setLatestVersionId(String latestVersionId) {
        this.latestVersionId = latestVersionId;
    }

    public Boolean getVersionDeleted() {
        return versionDeleted;
    }

    public void setVersionDeleted(Boolean versionDeleted) {
        this.versionDeleted = versionDeleted;
    }
}
