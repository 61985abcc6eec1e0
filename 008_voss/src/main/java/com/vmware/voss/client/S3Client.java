/*
 * Declares the S3 storage operations the service relies on, with each call bound to a
 * StorageUserCredential. It covers building raw SDK clients, grouping tenants and buckets, and
 * bucket CRUD and ACLs. It also covers object and version listing with paging, object reads,
 * writes, copies and deletes, object ACLs, temporary URLs and bucket versioning. Paged listings
 * take the previous batch as input, so callers chain calls starting from the first result.
 */
package com.vmware.voss.client;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.vmware.voss.PlatformAware;
import com.vmware.voss.client.impl.S3ClientImpl;
import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.model.CannedAcl;
import com.vmware.voss.model.TempUrl;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.AccessControlPolicy;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.model.s3.CopyRequest;
import com.vmware.voss.model.s3.ListBucketResult;
import com.vmware.voss.model.s3.ListVersionsResult;
import com.vmware.voss.model.s3.MultiObjectDelete;
import com.vmware.voss.model.s3.MultiObjectDeleteResult;
import com.vmware.voss.model.s3.MultiObjectDeleteResultEx;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.model.s3.ObjectEncryptionConfig;
import com.vmware.voss.model.s3.ObjectRef;
import com.vmware.voss.model.s3.Range;
import com.vmware.voss.model.s3.VersioningConfiguration;
import com.vmware.voss.service.DeleteAllOptions;
import com.vmware.voss.service.ListObjectOptions;
import com.vmware.voss.service.ListVersionOptions;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface S3Client extends PlatformAware {
    /**
     * Three factories hand out an AmazonS3 for a credential: one with a chosen storage endpoint,
     * and getNewAwsS3Client, whose name implies a fresh instance rather than a reused one.
     */
    AmazonS3 getAwsS3Client(StorageUserCredential credential);

    AmazonS3 getAwsS3Client(StorageUserCredential credential, String storageEndpoint);

    AmazonS3 getNewAwsS3Client(StorageUserCredential credential);

    /**
     * The result is keyed by string, with each key mapping to a set of TenantInfo taken from the
     * input list.
     */
    Map<String, Set<TenantInfo>> listStorageTenantsByTenantIds(
            List<TenantInfo> tenants);

    /**
     * Buckets are grouped by the credential that can see them, so one tenant or owner list may
     * span several storage users.
     */
    Map<StorageUserCredential, List<BucketEx>> listBucketsByStorageTenantId(
            String tenantId, String deviceUserName);

    Map<StorageUserCredential, List<BucketEx>> listBucketsByOwners(
            List<String> owners);

    String headBucket(String bucketName, StorageUserCredential storageCred);

    List<BucketEx> listBuckets(StorageUserCredential storageCred);

    List<BucketEx> listSharedBuckets(StorageUserCredential storageCred);

    BucketEx getBucket(String bucketName, StorageUserCredential storageCred);

    BucketEx createBucket(BucketEx bucket, StorageUserCredential storageCred);

    BucketEx updateBucketMetadata(String bucketName,
            Map<String, String> metadata, StorageUserCredential storageCred);

    void deleteBucket(String bucketName, StorageUserCredential storageCred);

    AccessControlPolicy getBucketAcl(
            String bucketName, StorageUserCredential storageCred);

    void setBucketAcl(String bucketName, AccessControlPolicy accessControlPolicy,
                      StorageUserCredential storageCred);

    void setBucketAcl(String bucketName, CannedAcl cannedAcl,
                      StorageUserCredential storageCred);

    /**
     * This overload returns a page described by ListObjectOptions, while the overload taking only
     * a bucket name returns a full list of ObjectBriefEx.
     */
    ListBucketResult listObjects(BucketEx bucket, ListObjectOptions options,
            StorageUserCredential storageCred, TenantUser tenant);

    ListVersionsResult.VersionSummary getVersion(String bucketName, String prefix, String versionId,
                                                 StorageUserCredential storageCred);

    ListVersionsResult listVersions(String bucketName, ListVersionOptions listObjOptions,
                                    StorageUserCredential storageCred);

    /**
     * The delimiterFlag chooses whether common prefixes are returned along with versions.
     */
    ListVersionsResult listAllVersions(String bucketName, String prefix, boolean delimiterFlag,
                                       StorageUserCredential storageCred);

    /**
     * The method is to request one more call to S3 to get the rest items beyond the limited number
     *
     * @param bucketName bucket name
     * @param prefix     prefix
     * @param delimiterFlag flag to indicate to retrieve delimiter or not
     * @param storageCred   S3 credential
     * @param lastResult    previous call result
     * @return list versions data
     */
    ListVersionsResult listBatchVersions(String bucketName, String prefix, boolean delimiterFlag,
                                         StorageUserCredential storageCred, ListVersionsResult lastResult);

    /**
     * Fills the caller-supplied objCollector rather than returning a list.
     */
    void populateObjectBriefList(String bucketName, boolean listDelimiter,
                                 StorageUserCredential storageCred, List<ObjectBriefEx> objCollector);

    /**
     * Takes an already fetched first ListVersionsResult and turns latest versions into
     * ObjectBriefEx.
     */
    List<ObjectBriefEx> listBatchLatestVersionsAsObjects(String bucketName, boolean listDelimiter,
                                                         StorageUserCredential storageCred, ListVersionsResult first);

    List<ObjectBriefEx> listLatestVersionsAsObjects(String bucketName, boolean listDelimiter,
                                                    StorageUserCredential storageCred);

    List<ObjectBriefEx> listObjects(
            String bucketName, boolean listDelimiter, StorageUserCredential storageCred);

    /**
     * Starts a V2 listing; listNextBatchObjects takes that result or a later one to fetch the
     * following batch, and getObjectBriefList converts any batch into ObjectBriefEx entries.
     */
    ListObjectsV2Result listBatchObjects(String bucketName, StorageUserCredential storageCred);

    ListObjectsV2Result listNextBatchObjects(ListObjectsV2Result prior, StorageUserCredential storageCred);

    List<ObjectBriefEx> getObjectBriefList(ListObjectsV2Result listObjectsV2Result,
                                              boolean listDelimiter, StorageUserCredential storageCred);

    /**
     * These overloads add, in order, a version id and then a flag for returning delete markers.
     * The encryption config carries what is needed to read objects stored with SSE.
     */
    ObjectBriefEx getObject(String bucketName, String objectName,
                            ObjectEncryptionConfig encryptionConfig, StorageUserCredential storageCred);

    ObjectBriefEx getObject(String bucketName, String objectName, String versionId,
                            ObjectEncryptionConfig encryptionConfig, StorageUserCredential storageCred);

    ObjectBriefEx getObject(String bucketName, String objectName, String versionId,
                            ObjectEncryptionConfig encryptionConfig, StorageUserCredential storageCred,
                            boolean includeDeleteMarker);

    ObjectBriefEx getObject(String bucketName, StorageUserCredential storageCred, ObjectBriefEx objectEx);

    /**
     * Reads the body limited to the given Range into the supplied ObjectBriefEx.
     */
    ObjectBriefEx getObjectContent(String bucketName, Range range, StorageUserCredential storageCred, ObjectBriefEx objectEx);

    ObjectBriefEx createObject(String bucketName, ObjectBriefEx obj,
                               StorageUserCredential storageCred);

    ObjectBriefEx copyObject(CopyRequest copyrequest, String bucketName, StorageUserCredential storageCred);

    /**
     * The bypassGovernance flag is passed through for objects under a governance retention lock.
     */
    void deleteObject(String bucketName, String objectName,
                      StorageUserCredential storageCred, boolean bypassGovernance);

    /**
     * The mfa string is passed through for version deletes on buckets that require MFA.
     */
    void deleteVersion(String bucketName, String objectName, String versionId,
                      StorageUserCredential storageCred, boolean quiet, String mfa);

    MultiObjectDeleteResultEx deleteObjects(String bucketName, MultiObjectDelete deleteRequest,
                                            StorageUserCredential storageCred, boolean encodingTypeUrl,
                                            boolean bypassGovernance, String mfa);

    /**
     * Takes the object references already known to the caller and reports progress through
     * S3ClientImpl's ProgressReporter while deleting.
     */
    MultiObjectDeleteResult deleteAll(DeleteAllOptions options,
                                      StorageUserCredential storageCred,
                                      List<ObjectRef> existingObjRefs,
                                      S3ClientImpl.ProgressReporter progressReporter);

    /**
     * Object ACL calls take a version id and a supportWorm flag, so one ACL call can target a
     * single version.
     */
    AccessControlPolicy getObjectAcl(
            String bucketName, String objectName, 
            StorageUserCredential storageCred, String versionId, boolean supportWorm);

    void setObjectAcl(String bucketName, String objectName,
                      AccessControlPolicy accessControlPolicy, StorageUserCredential storageCred,
                      String versionId, boolean supportWorm);

    void setObjectAcl(String bucketName, String objectName, CannedAcl cannedAcl, StorageUserCredential storageCred,
                      String versionId, boolean supportWorm);

    /**
     * The expiration is a plain int, and the URL is built against the explicit endpoint rather
     * than one from the credential.
     */
    TempUrl generateTempUrl(String endpoint, String bucketName, String objectName,
                            int expiration, StorageUserCredential storageCred);

    void optionConditionalRequest(StorageUserCredential storageCred, CopyRequest backupReq);

    boolean doesBucketExist(String bucketName, StorageUserCredential storageCred);

    VersioningConfiguration getBucketVersioningConfiguration(String bucketName, StorageUserCredential storageCred);

    /**
     * The mfa string goes with the versioning change, as S3 requires for MFA-delete settings.
     */
    void setBucketVersioningConfiguration(String bucketName, VersioningConfiguration configuration, String mfa, StorageUserCredential storageCred);
}
