package com.vmware.voss.data.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

/**
 * A bucket name shared with a user. Rows are written only for the time of one listing query and
 * removed again by user id.
 */
@Entity
@Table(name = "shared_bucket_info", indexes = {@Index(name = "idx_shared_bucket_user_id", columnList = "user_id")})
public class SharedBucketInfo {

    // A random UUID string assigned by Hibernate on insert.
    @Id
    @GeneratedValue(generator = "uuid2")
    @GenericGenerator(name = "uuid2", strategy = "uuid2")
    @Column(length = 36)
    private String id;

    @Column(name = "user_id")
    private String userId;

    @Column(name = "bucket_name", length = 63)
    private String bucketName;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }
}
