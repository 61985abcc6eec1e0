package com.vmware.voss.data.model;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/**
 * Columns shared by stored objects and in-progress multipart uploads. The bucket path is the
 * path of the owning bucket, e.g. "platform/bucket".
 */
@MappedSuperclass
public abstract class CommonObjectInfo extends DataObjectInfo {

    // Object keys may be up to 1024 characters.
    @Column(name = "key", length = 1024)
    private String key;

    @Column(name = "bucket_path")
    private String bucketPath;

    @Column(name = "etag")
    private String etag;

    // Primitive, so it starts at 0 and is summed per bucket in SQL.
    @Column(name = "size")
    private long size;

    @Column(name = "content_type")
    private String contentType;

    @Column(name = "storage_class")
    private String storageClass;

    // Boxed: null and false both mean the record has not been synced yet.
    @Column(name = "synced")
    private Boolean synced;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getBucketPath() {
        return bucketPath;
    }

    public void setBucketPath(String bucketPath) {
        this.bucketPath = bucketPath;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getStorageClass() {
        return storageClass;
    }

    public void setStorageClass(String storageClass) {
        this.storageClass = storageClass;
    }

    public Boolean getSynced() {
        return synced;
    }

    public void setSynced(Boolean synced) {
        this.synced = synced;
    }
}
