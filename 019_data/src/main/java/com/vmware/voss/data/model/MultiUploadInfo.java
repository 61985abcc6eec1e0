package com.vmware.voss.data.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

/**
 * An in-progress multipart upload, keyed by its upload id. The path is the object path the
 * upload will complete to, so several uploads may share one path.
 */
@Entity
@Table(name = "multi_upload_info", indexes = {
        @Index(name = "idx_multi_upload_path", columnList = "path"),
        @Index(name = "idx_multi_upload_bucket_path", columnList = "bucket_path")})
public class MultiUploadInfo extends CommonObjectInfo implements PathAware {

    @Id
    @Column(name = "upload_id", length = 1024)
    private String uploadId;

    // Same length limit as the object path.
    @Column(length = 1280)
    private String path;

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    @Override
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
