/*
 * Persists one bucket as a row of bucket_info keyed by its path, with name, region, usage
 * counters, type, catalog state and pending-work flags. Several getters turn null column values
 * into 0 or false, and setUploads clamps negatives, so callers get defined values.
 */
package com.vmware.voss.data.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicUpdate;

/**
 * DynamicUpdate makes Hibernate write only the changed columns in an UPDATE.
 */
@Entity
@DynamicUpdate
@Table(name = "bucket_info", indexes = {@Index(columnList = "path", unique = true)})
public class BucketInfo extends DataObjectInfo implements PathAware {
    // The path is both the primary key and a unique index.
    @Id
    @Column
    private String path;
    // Column length 63 bounds the stored name.
    @Column(length = 63)
    private String name;
    @Column
    private String region;
    // objectCount may be null, while usedBytes is a primitive that starts at 0.
    @Column(name = "object_count")
    private Long objectCount;
    @Column(name = "used_bytes")
    private long usedBytes;
    @Enumerated(EnumType.STRING)
    @Column(name = "bucket_type")
    private BucketType bucketType;
    @Enumerated(EnumType.STRING)
    @Column(name = "catalog_status")
    private CatalogStatus catalogStatus;
    @Column(name = "uploads")
    private Integer uploads;
    // The three flags start false on new instances; rows loaded with a null column can still hold
    // null.
    @Column(name = "to_expire")
    private Boolean toExpire = false;
    @Column(name = "to_abort")
    private Boolean toAbort = false;
    @Column(name = "to_sync")
    private Boolean toSync = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getObjectCount() {
        return objectCount;
    }

    public void setObjectCount(Long objectCount) {
        this.objectCount = objectCount;
    }

    public long getUsedBytes() {
        return usedBytes;
    }

    public void setUsedBytes(long usedBytes) {
        this.usedBytes = usedBytes;
    }

    @Override
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public BucketType getBucketType() {
        return bucketType;
    }

    public void setBucketType(BucketType bucketType) {
        this.bucketType = bucketType;
    }

    public CatalogStatus getCatalogStatus() {
        return catalogStatus;
    }

    public void setCatalogStatus(CatalogStatus catalogStatus) {
        this.catalogStatus = catalogStatus;
    }

    // A null uploads column reads as 0.
    public Integer getUploads() {
        return uploads == null ? 0 : uploads;
    }

    // Negative counts are stored as 0, e.g. -2 becomes 0; a null argument throws
    // NullPointerException when unboxed for the comparison.
    public void setUploads(Integer uploads) {
        this.uploads = uploads < 0 ? 0 : uploads;
    }

    public boolean isToExpire() {
        return toExpire != null && toExpire;
    }

    public void setToExpire(boolean toExpire) {
        this.toExpire = toExpire;
    }

    public Boolean getToAbort() {
        return toAbort != null && toAbort;
    }

    public void setToAbort(Boolean toAbort) {
        this.toAbort = toAbort;
    }

    // Unlike the other two flags, this returns the raw value, which may be null.
    public Boolean getToSync() {
        return toSync;
    }

    public void setToSync(Boolean toSync) {
        this.toSync = toSync;
    }
}
