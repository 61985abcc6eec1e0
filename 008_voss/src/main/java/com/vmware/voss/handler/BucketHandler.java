package com.vmware.voss.handler;

import com.vmware.voss.data.model.BucketType;
import com.vmware.voss.model.CannedAcl;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.AccessControlPolicy;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.model.s3.BucketFeatures;
import com.vmware.voss.model.s3.Owner;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.service.TaskService;
import com.vmware.voss.service.TenantAliasService;

/**
 * APIs to manage bucket and its properties
 *
 */
public interface BucketHandler {

    /**
     * Create a new bucket
     *
     * @param bucket      Bucket to be created
     * @param credentials Platform credentials used for authenticating at the object store
     * @param exportToOtherTenant Whether to export this bucket to other tenants
     * @return Bucket created, BadRequestException when any of the requirements are not met
     * @throws VossException in case of failure to create bucket
     */
    BucketEx createBucket(BucketEx bucket, StorageUserCredential credentials, boolean exportToOtherTenant);

    /**
     * Create the new bucket in sync or async mode
     *
     * @param bucket
     * @param credential
     * @return
     */
    BucketEx createBucket(BucketEx bucket, StorageUserCredential credential);

    /**
     * Get a single {@link BucketEx} by name with id filed populated
     *
     * @param bucketName  Bucket name
     * @param tenantId tenantId
     * @return {@link BucketEx}, null if the bucket doesn't exist
     */
    BucketEx getBucket(String bucketName, String tenantId);

    /**
     * Get a single {@link Owner} object by bucket name
     *
     * @param bucketName  Bucket name
     * @return {@link Owner}, null if the bucket doesn't exist
     */
    Owner getBucketOwner(String bucketName);

    /**
     * Get a single {@link BucketEx} by name
     *
     * @param bucketName  Bucket name
     * @param credentials Platform Credentials
     * @return Bucket if exists, null if the bucket doesn't exist
     * @throws VossException in case of failure to get bucket
     */
    BucketEx getBucket(String bucketName, StorageUserCredential credentials);

    /**
     * get bucket from remote in synchronous mode
     *
     * @param bucketName
     * @param credentials
     * @return null if bucket not found
     */
    BucketEx getBucketFromRemote(String bucketName, StorageUserCredential credentials);

    /**
     * Get a single {@link BucketEx} from remote with bucket attributes set
     *
     * @param bucketName         Bucket name
     * @param credential
     * @param retrieveBucketInfo
     * @return Bucket if exists, null if the bucket doesn't exist
     */
    BucketEx getBucketFromPlatformAndSyncOwnBucket(String bucketName, StorageUserCredential credential, boolean retrieveBucketInfo);

    /**
     * headBucket to check existence of a bucket by name
     *
     * @param bucketName  Bucket name
     * @param credentials Platform Credentials
     * @return bucket features from response headers  when bucket exist, else null
     */
    BucketFeatures headBucket(String bucketName, StorageUserCredential credentials);

    /**
     * headBucket to check existence of a bucket by name from remote
     *
     * @param bucketName  Bucket name
     * @param credentials Platform Credentials
     * @return bucket features from response headers  when bucket exist, else null
     */
    BucketFeatures headBucketFromRemote(String bucketName, StorageUserCredential credentials);

    /**
     * Trigger an async task to import/sync the bucket having name bucketName for credential details provided in
     * storageCredential
     *
     * @param bucketName      name of the bucket to be imported/synced
     * @param credential
     * @param taskService
     * @param tenantAliasService
     * @return the name of the task to check its status
     */
    Task syncBucketInAsyncMode(String bucketName, StorageUserCredential credential, TaskService taskService, TenantAliasService tenantAliasService);

    /**
     * Handler for singularly syncing given bucket
     *
     * @param bucketName  bucket name
     * @param credential  Platform User Credentials
     * @param tenantAliasService
     */
    void syncBucketInSyncMode(String bucketName, StorageUserCredential credential, TenantAliasService tenantAliasService);

    /**
     * Delete a bucket
     *  @param bucketName  Bucket name to be deleted
     * @param credentials Platform Credentials
     */
    void deleteBucket(String bucketName, StorageUserCredential credentials);

    /**
     * Get the list of {@link BucketEx} for the user given by tenantId and domain
     *
     * @param pageOptions
     * @param credentials
     * @param includeShared whether to imported buckets are to be included
     * @return Paginated  {@link BucketEx} list given by tenantId and domain.
     */
    Page<BucketEx> listBuckets(PageOptions pageOptions, StorageUserCredential credentials, boolean includeShared);

    /**
     * @see BucketHandler#listBuckets(PageOptions, StorageUserCredential, boolean)
     */
    Page<BucketEx> listBucketsFromRemote(PageOptions pageOptions, StorageUserCredential credentials);

    /**
     * @param pageOptions
     * @return Paginated  list of {@link BucketEx}
     */
    Page<BucketEx> listSharedBuckets(PageOptions pageOptions, StorageUserCredential credentials);

    /**
     * Check if a bucket exists by getting ACL of it using user credentials
     * @param bucketName bucket name
     * @param credentials user credentials
     * @return true if acl retrieval succeeded, false otherwise
     */
    boolean exists(String bucketName, StorageUserCredential credentials);

    /**
     * Get the {@link AccessControlPolicy} of a bucket
     *
     * @param bucketName
     * @param credentials
     * @return ACL
     */
    AccessControlPolicy getBucketAcl(String bucketName, StorageUserCredential credentials);

    /**
     * Execute the bucket ACL change at the remote endpoint, than update the information in database scheme
     *
     * @param bucketName
     * @param acl
     * @param credential
     */
    void setBucketAcl(String bucketName, AccessControlPolicy acl, StorageUserCredential credential);

    /**
     * Execute the bucket ACL change at the remote endpoint, than update the information in database scheme
     *
     * @param bucketName
     * @param cannedAcl
     * @param credential
     */
    void setBucketAcl(String bucketName, CannedAcl cannedAcl, StorageUserCredential credential);

    /**
     * Used bucket lock before putting objects to specific bucket
     *
     * @param bucketName Name of bucket to be lock
     */
    void markObjectUploadStart(String bucketName);

    /**
     * Release acquired bucket lock
     *
     * @param bucketName Name of bucket
     */
    void markObjectUploadComplete(String bucketName);

    /**
     * To update version of bucket. Bucket is not locked in this case
     *
     * @param bucketName         Name of bucket to be updated
     * @param bucketType         Latest version i.e new version after migration
     */
    void updateBucketType(String bucketName, BucketType bucketType);

    /**
     * To update expiry for bucket. Bucket is not locked in this case
     *
     * @param bucketName         Name of bucket to be updated
     * @param isExpire           Is bucket set to expire i.e. deleted asap
     */
    void updateBucketToExpire(String bucketName, boolean isExpire);

    /**
     * Check if bucket exists in db
     * @param bucketName name of bucket
     * @param credential user credential
     * @return true if exists, false otherwise
     */
    boolean doesBucketExist(String bucketName, StorageUserCredential credential);

    /**
     * Check to see if a bucket has versioning disabled
     * @param bucketName the name of the bucket
     * @param credential credentials for accessing this bucket
     * @return true if versioning is disabled, false if enabled
     */
    boolean bucketVersioningDisabled(String bucketName, StorageUserCredential credential);
}
