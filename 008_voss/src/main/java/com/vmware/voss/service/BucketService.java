package com.vmware.voss.service;

import com.vmware.voss.model.CannedAcl;
import com.vmware.voss.model.DescriptiveEntity;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.AccessControlPolicy;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.model.s3.BucketExistence;
import com.vmware.voss.model.s3.BucketFeatures;
import com.vmware.voss.model.s3.Permission;
import com.vmware.voss.param.PageOptions;

import java.util.List;
import java.util.Map;

/**
 * Bucket operations. Overloads that take a StorageUserCredential act under that stored credential
 * instead of taking no credential argument.
 */
public interface BucketService {
    /**
     * Create a new bucket, default is mapping to an existing vApp.
     *
     * @param bucket Information of the new bucket.
     * @return The new bucket just created.
     */
    BucketEx createBucket(BucketEx bucket);

    /**
     * Create a new bucket, default is mapping to an existing vApp, under a context of stored user credential.
     *
     * @param bucket Information of the new bucket.
     * @param credential Credential of the current user.
     * @return The new bucket just created.
     */
    BucketEx createBucket(BucketEx bucket, StorageUserCredential credential);

    /**
     * Create a new bucket, default is mapping to an existing vApp, under a context of stored user credential.
     *
     * @param bucket Information of the new bucket.
     * @param credential Credential of the current user.
     * @param simplified Brief output
     * @return The new bucket just created.
     */
    BucketEx createBucket(BucketEx bucket, StorageUserCredential credential, boolean simplified);

    /**
     * Get information of the bucket.
     *
     * @param bucketName Name of the bucket.
     * @return The bucket requested.
     */
    BucketEx getBucket(String bucketName);

    /**
     * Get information of the bucket, under a context of stored user credential.
     *
     * @param bucketName Name of the bucket.
     * @param credential Credential of the current user.
     * @return The bucket requested.
     */
    BucketEx getBucket(String bucketName, StorageUserCredential credential);

    /**
     * Head information of the bucket.
     *
     * @param bucketName Name of the bucket.
     * @return brief information of the bucket.
     */
    BucketFeatures headBucket(String bucketName);

    /**
     * Delete a bucket.
     *
     * @param bucketName Name of the bucket to be removed.
     */
    void deleteBucket(String bucketName);

    /**
     * Get available buckets.
     *
     * @param option Pagination options.
     * @param myBucketsOnly If consider bucket ownership/permissions when generate the list.
     * @return Page of buckets.
     */
    Page<BucketEx> listBuckets(PageOptions option, boolean myBucketsOnly);

    /**
     * Get shared buckets under current tenant.
     *
     * @param option Pagination options.
     * @return Page of shared buckets.
     */
    Page<BucketEx> listSharedBuckets(PageOptions option);

    /**
     * Check if bucket is exist for an user.
     *
     * @param bucketName Name of the bucket.
     * @param credential User credential.
     * @return true if exists or false.
     */
    boolean exists(String bucketName, StorageUserCredential credential);

    /**
     * Return the current ACP of a bucket:
     * ACP is built with bucket's group name.
     */
    AccessControlPolicy getBucketAcl(String bucketName);

    /**
     * Set ACL with the input policy.
     * Update the ACL of a bucket:
     * The owner of ACP will not be updated
     */
    void setBucketAcl(String bucketName, AccessControlPolicy acp, boolean returnEx);

    /**
     * Sets the bucket ACL from a canned ACL instead of an explicit policy.
     */
    void setBucketAcl(String bucketName, CannedAcl acl);

    /**
     * Sets the bucket ACL from grant entries given as string key/value pairs.
     */
    void setBucketAcl(String bucketName, Map<String, String> grants);


    /**
     * AWS bucket ACL is limited, only show as READ/WRITE.
     */
    List<Permission> getBucketPermissions(String bucketName);

    /**
     * Lists the canned ACLs that can be applied to this bucket.
     */
    List<DescriptiveEntity> getBucketAvailableCannedAcls(String bucketName);

    /**
     * Starts a sync of the bucket and returns the Task that tracks it.
     */
    Task sync(String bucketName);

    /**
     * Paired with markObjectUploadComplete; call when an object upload into the bucket begins.
     */
    void markObjectUploadStart(String bucketName);

    /**
     * Paired with markObjectUploadStart; call once the upload has finished.
     */
    void markObjectUploadComplete(String bucketName);

    /**
     * Unlike exists, takes no credential and returns a BucketExistence rather than a boolean.
     */
    BucketExistence doesBucketExist(String bucketName);
}
