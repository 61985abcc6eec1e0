/*
 * Serves S3 bucket and object requests by forwarding them to a backend S3 endpoint through the AWS
 * SDK, while keeping some local repository records in step. Most public methods follow the same
 * path: resolve a storage credential for the bucket, build an SDK request (often through
 * S3EntityConverter or BucketLifecycleConverter), call the client returned by getAwsClient, and
 * convert the SDK result back into the service's own model. Some operations also write local state
 * through commonHandler or bucketHandler: bucket metadata for encryption and object lock, pending
 * multipart-upload records, and a bucket expiry flag. SSE-C bucket encryption is kept only in
 * bucket metadata and is never sent to the backend, and SSE-C and replication are refused on the
 * same bucket. Owner and initiator IDs in multipart listings are swapped for tenant-facing IDs
 * before they are returned.
 */
package com.vmware.voss.service.impl;

import com.amazonaws.SdkClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.BucketAccelerateConfiguration;
import com.amazonaws.services.s3.model.BucketAccelerateStatus;
import com.amazonaws.services.s3.model.BucketLifecycleConfiguration;
import com.amazonaws.services.s3.model.BucketReplicationConfiguration;
import com.amazonaws.services.s3.model.BucketTaggingConfiguration;
import com.amazonaws.services.s3.model.BucketWebsiteConfiguration;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.CopyPartRequest;
import com.amazonaws.services.s3.model.DeleteBucketAnalyticsConfigurationRequest;
import com.amazonaws.services.s3.model.DeleteBucketInventoryConfigurationRequest;
import com.amazonaws.services.s3.model.DeleteBucketLifecycleConfigurationRequest;
import com.amazonaws.services.s3.model.DeleteBucketMetricsConfigurationRequest;
import com.amazonaws.services.s3.model.DeleteBucketPolicyRequest;
import com.amazonaws.services.s3.model.DeleteBucketReplicationConfigurationRequest;
import com.amazonaws.services.s3.model.DeleteBucketTaggingConfigurationRequest;
import com.amazonaws.services.s3.model.DeleteBucketWebsiteConfigurationRequest;
import com.amazonaws.services.s3.model.DeleteObjectTaggingRequest;
import com.amazonaws.services.s3.model.DeleteObjectTaggingResult;
import com.amazonaws.services.s3.model.DeletePublicAccessBlockRequest;
import com.amazonaws.services.s3.model.GetBucketAnalyticsConfigurationRequest;
import com.amazonaws.services.s3.model.GetBucketEncryptionResult;
import com.amazonaws.services.s3.model.GetBucketInventoryConfigurationRequest;
import com.amazonaws.services.s3.model.GetBucketLifecycleConfigurationRequest;
import com.amazonaws.services.s3.model.GetBucketMetricsConfigurationRequest;
import com.amazonaws.services.s3.model.GetBucketMetricsConfigurationResult;
import com.amazonaws.services.s3.model.GetBucketPolicyRequest;
import com.amazonaws.services.s3.model.GetBucketPolicyStatusRequest;
import com.amazonaws.services.s3.model.GetBucketPolicyStatusResult;
import com.amazonaws.services.s3.model.GetBucketReplicationConfigurationRequest;
import com.amazonaws.services.s3.model.GetBucketTaggingConfigurationRequest;
import com.amazonaws.services.s3.model.GetBucketWebsiteConfigurationRequest;
import com.amazonaws.services.s3.model.GetObjectLegalHoldRequest;
import com.amazonaws.services.s3.model.GetObjectLegalHoldResult;
import com.amazonaws.services.s3.model.GetObjectLockConfigurationRequest;
import com.amazonaws.services.s3.model.GetObjectLockConfigurationResult;
import com.amazonaws.services.s3.model.GetObjectRetentionRequest;
import com.amazonaws.services.s3.model.GetObjectRetentionResult;
import com.amazonaws.services.s3.model.GetObjectTaggingRequest;
import com.amazonaws.services.s3.model.GetObjectTaggingResult;
import com.amazonaws.services.s3.model.GetPublicAccessBlockRequest;
import com.amazonaws.services.s3.model.GetPublicAccessBlockResult;
import com.amazonaws.services.s3.model.HeadBucketRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.ListBucketAnalyticsConfigurationsRequest;
import com.amazonaws.services.s3.model.ListBucketAnalyticsConfigurationsResult;
import com.amazonaws.services.s3.model.ListBucketInventoryConfigurationsRequest;
import com.amazonaws.services.s3.model.ListBucketInventoryConfigurationsResult;
import com.amazonaws.services.s3.model.ListBucketMetricsConfigurationsRequest;
import com.amazonaws.services.s3.model.ListBucketMetricsConfigurationsResult;
import com.amazonaws.services.s3.model.ListMultipartUploadsRequest;
import com.amazonaws.services.s3.model.ListPartsRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.ObjectTagging;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.RestoreObjectRequest;
import com.amazonaws.services.s3.model.RestoreObjectResult;
import com.amazonaws.services.s3.model.SSEAwsKeyManagementParams;
import com.amazonaws.services.s3.model.SSECustomerKey;
import com.amazonaws.services.s3.model.SelectObjectContentResult;
import com.amazonaws.services.s3.model.ServerSideEncryptionConfiguration;
import com.amazonaws.services.s3.model.SetBucketAccelerateConfigurationRequest;
import com.amazonaws.services.s3.model.SetBucketAnalyticsConfigurationRequest;
import com.amazonaws.services.s3.model.SetBucketEncryptionRequest;
import com.amazonaws.services.s3.model.SetBucketInventoryConfigurationRequest;
import com.amazonaws.services.s3.model.SetBucketLifecycleConfigurationRequest;
import com.amazonaws.services.s3.model.SetBucketMetricsConfigurationRequest;
import com.amazonaws.services.s3.model.SetBucketPolicyRequest;
import com.amazonaws.services.s3.model.SetBucketReplicationConfigurationRequest;
import com.amazonaws.services.s3.model.SetBucketTaggingConfigurationRequest;
import com.amazonaws.services.s3.model.SetBucketWebsiteConfigurationRequest;
import com.amazonaws.services.s3.model.SetObjectLegalHoldRequest;
import com.amazonaws.services.s3.model.SetObjectLegalHoldResult;
import com.amazonaws.services.s3.model.SetObjectLockConfigurationRequest;
import com.amazonaws.services.s3.model.SetObjectLockConfigurationResult;
import com.amazonaws.services.s3.model.SetObjectRetentionRequest;
import com.amazonaws.services.s3.model.SetObjectRetentionResult;
import com.amazonaws.services.s3.model.SetPublicAccessBlockRequest;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.google.common.base.Strings;
import com.vmware.voss.client.S3Client;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.converter.BucketLifecycleConverter;
import com.vmware.voss.converter.ObjectConverter;
import com.vmware.voss.converter.S3EntityConverter;
import com.vmware.voss.data.model.BucketInfo;
import com.vmware.voss.data.model.MultiUploadInfo;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.NoSuchResourceException;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.error.VossException;
import com.vmware.voss.helper.ObjectVersionMapBuilder;
import com.vmware.voss.model.ConditionalRequestsConfig;
import com.vmware.voss.model.ContentResource;
import com.vmware.voss.model.EncryptionConfig;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.AccelerateConfiguration;
import com.vmware.voss.model.s3.AccessControlPolicy;
import com.vmware.voss.model.s3.AclSetting;
import com.vmware.voss.model.s3.AnalyticsConfiguration;
import com.vmware.voss.model.s3.BucketLoggingStatus;
import com.vmware.voss.model.s3.BucketNotificationConfiguration;
import com.vmware.voss.model.s3.CompleteMultipartUpload;
import com.vmware.voss.model.s3.CompleteMultipartUploadResult;
import com.vmware.voss.model.s3.CopyPartResult;
import com.vmware.voss.model.s3.ErrorDocument;
import com.vmware.voss.model.s3.GetBucketRequestPaymentOutput;
import com.vmware.voss.model.s3.Grant;
import com.vmware.voss.model.s3.Grantee;
import com.vmware.voss.model.s3.IndexDocument;
import com.vmware.voss.model.s3.InitiateMultipartUploadResult;
import com.vmware.voss.model.s3.InventoryConfiguration;
import com.vmware.voss.model.s3.LegalHold;
import com.vmware.voss.model.s3.LifecycleConfiguration;
import com.vmware.voss.model.s3.ListAnalyticsConfigurationsResult;
import com.vmware.voss.model.s3.ListBucketUploadsResult;
import com.vmware.voss.model.s3.ListInventoryConfigurationsResult;
import com.vmware.voss.model.s3.ListMetricsConfigurations;
import com.vmware.voss.model.s3.ListPartsOutput;
import com.vmware.voss.model.s3.ListVersionsResult;
import com.vmware.voss.model.s3.MetricsConfiguration;
import com.vmware.voss.model.s3.MultipartUploadResultBase;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.model.s3.ObjectEncryptionConfig;
import com.vmware.voss.model.s3.ObjectLockConfiguration;
import com.vmware.voss.model.s3.Owner;
import com.vmware.voss.model.s3.Payer;
import com.vmware.voss.model.s3.Permission;
import com.vmware.voss.model.s3.PolicyStatus;
import com.vmware.voss.model.s3.PublicAccessBlockConfiguration;
import com.vmware.voss.model.s3.ReplicationConfiguration;
import com.vmware.voss.model.s3.RequestPaymentConfiguration;
import com.vmware.voss.model.s3.RestoreRequest;
import com.vmware.voss.model.s3.Retention;
import com.vmware.voss.model.s3.SSEByDefault;
import com.vmware.voss.model.s3.SSEConfiguration;
import com.vmware.voss.model.s3.SSERule;
import com.vmware.voss.model.s3.SelectObjectContentRequest;
import com.vmware.voss.model.s3.Tag;
import com.vmware.voss.model.s3.TagSet;
import com.vmware.voss.model.s3.Tagging;
import com.vmware.voss.model.s3.UploadPartResult;
import com.vmware.voss.model.s3.VersioningConfiguration;
import com.vmware.voss.model.s3.WebsiteConfiguration;
import com.vmware.voss.util.Base64StringHelper;
import com.vmware.voss.util.Crypto;
import com.vmware.voss.util.DateTimeHelper;
import com.vmware.voss.util.StorageClientHelper;
import com.vmware.voss.util.UserHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

/**
 * Relies on inherited helpers, such as getCredentialForBucket, commonHandler, bucketHandler,
 * getS3RestClient and formatException, for credential lookup, local bookkeeping and error mapping;
 * this class supplies the S3-specific request building and the order of backend and local writes.
 */
public class S3ServiceProxy extends S3ServiceBase {

    /**
     * Used in two ways: it turns a credential into an AmazonS3 client (see getAwsClient), and it
     * offers higher-level calls used directly for versioning, version listing, fetching a
     * completed object and evaluating conditional copy headers. Inside setBucketEncryption a local
     * AmazonS3 variable of the same name hides this field.
     */
    @Autowired
    S3Client s3Client;

    /**
     * Used only in completeMultipartUpload, to rebuild the encryption configuration that was
     * stored with the pending multipart record.
     */
    @Autowired
    ObjectConverter objectConverter;

    private static final Logger logger = LoggerFactory.getLogger(S3ServiceProxy.class);

    /**
     * Every SDK call in this class gets its client here, so a credential is always turned into a
     * client through s3Client; being protected, a subclass can replace how that client is
     * obtained.
     */
    protected AmazonS3 getAwsClient(StorageUserCredential credential) {
        return s3Client.getAwsS3Client(credential);
    }

    /**
     * Uses the caller's own bucket credential (asBucketOwner is false) rather than the bucket
     * owner's credential.
     */
    public SSEConfiguration getBucketEncryption(String bucketName, boolean jsonResponseType) {
        return this.getBucketEncryption(bucketName, jsonResponseType, false);
    }

    /**
     * True only when the bucket record exists, its metadata is non-empty, and the stored
     * encryption type equals the SSE_C enum name. An unknown bucket yields false rather than an
     * error, so callers treat it as a non-SSE-C bucket.
     */
    private boolean isSSECBucket(String bucketName) {
        BucketInfo bucketInfo = commonHandler.getBucketInfoByName(bucketName);
        return ObjectUtils.isNotEmpty(bucketInfo)
                && CollectionUtils.isNotEmpty(bucketInfo.getMetadata().values())
                && bucketInfo.getMetadata().containsKey("x-vmware-encryption")
                && StringUtils.equals(bucketInfo.getMetadata().get("x-vmware-encryption"),
                                      EncryptionConfig.SSEType.SSE_C.name());
    }

    /**
     * SSE-C buckets are answered from local metadata without contacting the backend, because the
     * SSE-C setting exists only there. Other buckets are queried on the backend, using either the
     * bucket owner's credential or the caller's, depending on asBucketOwner. The result always has
     * the single-rule shape built by the helpers below or by the converter.
     */
    public SSEConfiguration getBucketEncryption(String bucketName, boolean jsonResponseType, boolean asBucketOwner) {
        if (isSSECBucket(bucketName)) {// only the bucket owner sees the SSE-C key
            return validateBucketOwnerByUserId(bucketName, getCurrentUser().getId())
                    ? getSSEConfigFromMetadata(bucketName) :
                    getSSEConfigWithNone();
        } else {
            StorageUserCredential credential =
                    asBucketOwner ? userCredentialService.getBucketOwnerCredential(bucketName, getCurrentTenantId()) :
                            getCredentialForBucket(bucketName);
            GetBucketEncryptionResult result = null;
            try {
                result = getAwsClient(credential).getBucketEncryption(bucketName);
            } catch (AmazonS3Exception e) {
                // A missing encryption configuration is turned into a NONE rule only when the
                // caller asked for a JSON response. Every other AmazonS3Exception, including this
                // 404 for non-JSON callers, is rethrown unchanged.
                if (e.getStatusCode() == 404 && e.getErrorCode().equals("ServerSideEncryptionConfigurationNotFoundError") && jsonResponseType) {
                    return getSSEConfigWithNone();
                } else {
                    throw e;
                }
            }
            // result is non-null here, because the only path that skips the assignment either
            // returns early or rethrows.
            return S3EntityConverter.fromS3Model(result.getServerSideEncryptionConfiguration());
        }
    }

    /**
     * Builds the same single-rule structure as a real configuration, but with the algorithm set to
     * the NONE type name. Callers can therefore read the first rule without special-casing the
     * absence of encryption.
     */
    private SSEConfiguration getSSEConfigWithNone() {
        SSEByDefault sseByDefault = new SSEByDefault();
        sseByDefault.setSseAlgorithm(EncryptionConfig.SSEType.NONE.name());
        SSERule rule = new SSERule();
        rule.setSseByDefault(sseByDefault);
        SSEConfiguration config = new SSEConfiguration();
        config.setSseRules(Collections.singletonList(rule));
        return config;
    }

    /**
     * Rebuilds an SSE configuration from three bucket metadata entries: the stored key, its MD5
     * and the algorithm. Any entry that is missing becomes a null field. Returns null when there
     * is no bucket record.
     */
    private SSEConfiguration getSSEConfigFromMetadata(String bucketName) {
        BucketInfo bucketInfo = commonHandler.getBucketInfoByName(bucketName);
        if (bucketInfo == null) {
            return null;
        }
        Map<String, String> bucketMetadata = bucketInfo.getMetadata();
        SSEByDefault sseByDefault = new SSEByDefault();
        sseByDefault.setSseCKey(bucketMetadata.get("x-vmware-encryption-oek"));
        sseByDefault.setSseCKeyMd5(bucketMetadata.get("x-vmware-encryption-key-md5"));
        sseByDefault.setSseAlgorithm(bucketMetadata.get("x-vmware-encryption-algorithm"));
        SSERule rule = new SSERule();
        rule.setSseByDefault(sseByDefault);
        SSEConfiguration config = new SSEConfiguration();
        config.setSseRules(Collections.singletonList(rule));
        return config;
    }

    /**
     * Refuses SSE-C on a bucket that already has a replication configuration: any non-empty
     * configuration returned by the backend raises ERROR_SET_SSEC_TO_REPLICATION_BUCKET. A backend
     * failure of type SdkClientException is caught and does not block the request; it is logged
     * only when debug logging is enabled.
     */
    private void validateBucketReplicationViolation(String bucketName, AmazonS3 s3Client) {
        try {
            BucketReplicationConfiguration brc = s3Client.getBucketReplicationConfiguration(bucketName);
            if (ObjectUtils.isNotEmpty(brc)) {
                throw new VossException(ErrorCategory.ERROR_SET_SSEC_TO_REPLICATION_BUCKET, bucketName);
            }
        } catch (SdkClientException e) {
            if (logger.isDebugEnabled()) {
                logger.warn("Can't get replication by bucket {}", bucketName, e);
            }
        }
    }

    /**
     * Has two paths. With an SSE-C key, the key is validated, replication is checked, and the key
     * and its MD5 are staged for bucket metadata only; the backend is not called. Without a key,
     * the algorithm chooses SSE_KMS or SSE_S3, the configuration is pushed to the backend, and any
     * stored key entries are staged for removal. Both paths then record the type and algorithm in
     * bucket metadata.
     */
    public void  setBucketEncryption(String bucketName, SSEConfiguration conf) {
        // pre checks
        if (isSSECBucket(bucketName) && !validateBucketOwnerByUserId(bucketName, getCurrentUser().getId())) {
            throw new VossException(ErrorCategory.ERROR_ONLY_OWNER_CAN_CHANGE_SSE_C);
        }
        // Only the first rule's default settings are read. An empty rule list makes get(0) throw
        // before any backend or metadata change.
        SSEByDefault sseRequest = conf.getSseRules().get(0).getSseByDefault();
        AmazonS3 s3Client = getAwsClient(getCredentialForBucket(bucketName));
        Map<String, String> toAddMetadata = new HashMap<>();
        Set<String> toRemoveMetadata = new HashSet<>();
        String algorithm = sseRequest.getSseAlgorithm(); // could be null
        String encryption;
        if (ObjectUtils.isNotEmpty(sseRequest.getSseCKey())) { // SSE-C is kept in bucket metadata only
            encryption = EncryptionConfig.SSEType.SSE_C.name();
            String sseCKey = sseRequest.getSseCKey();
            // The key format is checked before replication is queried or anything is stored, so a
            // malformed key fails with INVALID_REQUEST and leaves no partial state.
            if (!Base64StringHelper.isValidSseCKey(sseCKey)) {
                throw new BadRequestException(ErrorCategory.INVALID_REQUEST, "ERROR_SSE_INVALID_KEY");
            }
            // Runs after key validation but before metadata is staged, so a bucket with
            // replication is rejected with its metadata untouched.
            validateBucketReplicationViolation(bucketName, s3Client);
            // pre checks done
            toAddMetadata.put("x-vmware-encryption-oek", sseCKey);
            // A client-supplied MD5 is stored as given. Otherwise it is computed as
            // base64(MD5(base64-decoded key)). For example, a 44-character base64 key decodes to
            // 32 bytes, hashes to a 16-byte digest, and encodes to a 24-character MD5 string.
            toAddMetadata.put("x-vmware-encryption-key-md5", ObjectUtils.isEmpty(sseRequest.getSseCKeyMd5()) ? new String(Base64.encodeBase64(
                    Crypto.md5(Base64.decodeBase64(sseRequest.getSseCKey())))) : sseRequest.getSseCKeyMd5());
        } else {
            // Any algorithm other than "aws:kms", including a null algorithm, is recorded as
            // SSE_S3.
            encryption = "aws:kms".equals(algorithm) ? EncryptionConfig.SSEType.SSE_KMS.name() : EncryptionConfig.SSEType.SSE_S3.name();
            ServerSideEncryptionConfiguration sseConf = S3EntityConverter.toS3Model(conf);
            SetBucketEncryptionRequest req = new SetBucketEncryptionRequest().withBucketName(bucketName)
                    .withServerSideEncryptionConfiguration(sseConf);
            s3Client.setBucketEncryption(req);
            // When the bucket switches away from SSE-C, the stored key and its MD5 are removed so
            // that no stale customer key stays in metadata after the type changes.
            toRemoveMetadata.add("x-vmware-encryption-oek");
            toRemoveMetadata.add("x-vmware-encryption-key-md5");
        }
        // The metadata update happens after any backend call. When no bucket record exists, a
        // backend SSE-S3/KMS change still stands but nothing is recorded locally, and an SSE-C
        // request has no effect at all.
        BucketInfo bucketInfo = commonHandler.getBucketInfoByName(bucketName);
        if (bucketInfo == null) {
            return;
        }
        // update bucket info here
        bucketInfo.getMetadata().put("x-vmware-encryption", encryption);
        // The algorithm is stored on both paths and comes from the request, so it may be null.
        bucketInfo.getMetadata().put("x-vmware-encryption-algorithm", algorithm);
        bucketInfo.getMetadata().putAll(toAddMetadata);
        // Removal goes through the keySet view, which deletes the matching map entries. It runs
        // after putAll, and the add set and remove set never overlap, so the order does not matter
        // for the keys involved.
        bucketInfo.getMetadata().keySet().removeAll(toRemoveMetadata);
        commonHandler.saveBucketInfo(bucketInfo);
    }

    /**
     * Grants owner rights when the given user ID matches the bucket owner's ID, or when the
     * current user's role is TENANT_ADMIN, whatever the ownership. The role check always looks at
     * the current user, not at userId.
     */
    private boolean validateBucketOwnerByUserId(String bucketName, String userId) {
        return StringUtils.equals(getOwner(bucketName).getId(), userId) || TenantUser.Role.TENANT_ADMIN.equals(
                getCurrentUserRole());
    }

    /**
     * The same owner/tenant-admin check as setBucketEncryption protects SSE-C buckets. The backend
     * configuration is deleted first; only if that succeeds are all four local encryption entries
     * removed, including the SSE-C key and its MD5. If the backend call throws, local metadata
     * stays as it was.
     */
    public void deleteBucketEncryption(String bucketName) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        if (isSSECBucket(bucketName) && !validateBucketOwnerByUserId(bucketName, getCurrentUser().getId())) {
            throw new VossException(ErrorCategory.ERROR_ONLY_OWNER_CAN_CHANGE_SSE_C);
        }
        getAwsClient(credential).deleteBucketEncryption(bucketName);
        BucketInfo bucketInfo = commonHandler.getBucketInfoByName(bucketName);
        if (bucketInfo == null) {
            return;
        }
        // update bucket info
        bucketInfo.getMetadata().remove("x-vmware-encryption");
        bucketInfo.getMetadata().remove("x-vmware-encryption-oek");
        bucketInfo.getMetadata().remove("x-vmware-encryption-algorithm");
        bucketInfo.getMetadata().remove("x-vmware-encryption-key-md5");
        commonHandler.saveBucketInfo(bucketInfo);
    }

    /**
     * Inventory get, set and delete are direct pass-throughs keyed by bucket name and
     * configuration ID.
     */
    public InventoryConfiguration getBucketInventory(String bucketName, String id) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        GetBucketInventoryConfigurationRequest req =
                new GetBucketInventoryConfigurationRequest().withBucketName(bucketName).withId(id);
        return S3EntityConverter.fromS3Model(
                getAwsClient(credential).getBucketInventoryConfiguration(req).getInventoryConfiguration());
    }

    /**
     * The path ID is passed to the converter together with the body, so the configuration sent to
     * the backend carries that ID.
     */
    public void setBucketInventory(String bucketName, String id, InventoryConfiguration conf) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        SetBucketInventoryConfigurationRequest req = new SetBucketInventoryConfigurationRequest()
                .withBucketName(bucketName).withInventoryConfiguration(S3EntityConverter.toS3Model(conf, id));
        getAwsClient(credential).setBucketInventoryConfiguration(req);
    }

    public void deleteBucketInventory(String bucketName, String id) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        DeleteBucketInventoryConfigurationRequest req =
                new DeleteBucketInventoryConfigurationRequest().withBucketName(bucketName).withId(id);
        getAwsClient(credential).deleteBucketInventoryConfiguration(req);
    }

    /**
     * The SDK analytics type is written fully qualified because the service's own
     * AnalyticsConfiguration is the imported name.
     */
    public AnalyticsConfiguration getBucketAnalytics(String bucketName, String id) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        GetBucketAnalyticsConfigurationRequest req =
                new GetBucketAnalyticsConfigurationRequest().withBucketName(bucketName).withId(id);
        com.amazonaws.services.s3.model.analytics.AnalyticsConfiguration s3Result =
                getAwsClient(credential).getBucketAnalyticsConfiguration(req).getAnalyticsConfiguration();
        return S3EntityConverter.fromS3Model(s3Result);
    }

    public void setBucketAnalytics(String bucketName, String id, AnalyticsConfiguration conf) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        SetBucketAnalyticsConfigurationRequest req = new SetBucketAnalyticsConfigurationRequest()
                .withBucketName(bucketName).withAnalyticsConfiguration(S3EntityConverter.toS3Model(conf, id));
        getAwsClient(credential).setBucketAnalyticsConfiguration(req);
    }

    public void deleteBucketAnalytics(String bucketName, String id) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        DeleteBucketAnalyticsConfigurationRequest req =
                new DeleteBucketAnalyticsConfigurationRequest().withBucketName(bucketName).withId(id);
        getAwsClient(credential).deleteBucketAnalyticsConfiguration(req);
    }

    /**
     * A null SDK result, meaning the bucket has no lifecycle configuration, is mapped to
     * NO_SUCH_LIFECYCLE_CONFIGURATION instead of returning null.
     */
    public LifecycleConfiguration getBucketLifecycle(String bucketName) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        GetBucketLifecycleConfigurationRequest req = new GetBucketLifecycleConfigurationRequest(bucketName);
        BucketLifecycleConfiguration result = getAwsClient(credential).getBucketLifecycleConfiguration(req);
        if (result == null) {
            throw new VossException(ErrorCategory.NO_SUCH_LIFECYCLE_CONFIGURATION);
        }
        return BucketLifecycleConverter.fromS3Model(result);
    }

    /**
     * The body is converted before the credential is looked up, so a conversion error fails
     * without any backend contact. After the backend accepts the configuration, the bucket is
     * flagged to expire if any rule defines expiration. This method only ever sets the flag to
     * true; a configuration without expiration leaves an earlier true flag in place, and
     * deleteBucketLifecycle is what clears it.
     */
    public void setBucketLifecycle(String bucketName, LifecycleConfiguration conf) {
        BucketLifecycleConfiguration s3Conf = BucketLifecycleConverter.toS3Model(conf);
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        SetBucketLifecycleConfigurationRequest req = new SetBucketLifecycleConfigurationRequest(bucketName, s3Conf);
        getAwsClient(credential).setBucketLifecycleConfiguration(req);

        if(isExpirationConfigured(s3Conf)) {
            // The expiry flag is keyed by a path built from the current platform name and the
            // bucket name, not by the bucket name alone.
            bucketHandler.updateBucketToExpire(StorageClientHelper.getBucketPath(
                    ContextHolder.getPlatformName(), bucketName), true);
        }
    }

    public void deleteBucketLifecycle(String bucketName) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        DeleteBucketLifecycleConfigurationRequest req = new DeleteBucketLifecycleConfigurationRequest(bucketName);
        getAwsClient(credential).deleteBucketLifecycleConfiguration(req);
        // Clears the expiry flag only after the backend delete succeeds; if the delete throws, the
        // flag is left as it was.
        bucketHandler.updateBucketToExpire(StorageClientHelper.getBucketPath(
                ContextHolder.getPlatformName(), bucketName), false);
    }

    /**
     * A rule counts when it has an expiration date, an expiration in days greater than -1, or
     * expired-object-delete-marker set. For example, a rule with expirationInDays 0 counts, and a
     * rule with -1 and no date or marker does not; -1 is the value this comparison treats as
     * unset.
     */
    private boolean isExpirationConfigured(BucketLifecycleConfiguration conf){
        return conf.getRules().stream().anyMatch(r-> r.getExpirationDate()!=null||r.getExpirationInDays()>-1||r.isExpiredObjectDeleteMarker());
    }

    /**
     * When the SDK reports no tagging, failIfAbsent chooses between throwing NotFoundException and
     * returning a Tagging object with no tag sets.
     */
    public Tagging getBucketTagging(String bucketName, boolean failIfAbsent) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        GetBucketTaggingConfigurationRequest req = new GetBucketTaggingConfigurationRequest(bucketName);
        BucketTaggingConfiguration conf = getAwsClient(credential).getBucketTaggingConfiguration(req);
        if (conf == null && failIfAbsent) {
            throw new NotFoundException("ERROR_NO_SUCH_BUCKET_TAGSET");
        }
        Tagging tagging = new Tagging();
        if (conf != null) {
            tagging.setTagSets(
                    conf.getAllTagSets().stream().map(S3EntityConverter::fromS3Model).collect(Collectors.toList()));
        }
        return tagging;
    }

    public void setBucketTagging(String bucketName, Tagging tagging) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        // conversion
        BucketTaggingConfiguration conf = new BucketTaggingConfiguration();
        // Each service tag set becomes one SDK tag set, in the same order.
        conf.setTagSets(
                tagging.getTagSets().stream().map(S3EntityConverter::toS3Model).collect(Collectors.toList()));
        SetBucketTaggingConfigurationRequest req = new SetBucketTaggingConfigurationRequest(bucketName, conf);
        AmazonS3 client = getAwsClient(credential);
        client.headBucket(new HeadBucketRequest(bucketName)); // check bucket existence first
        client.setBucketTaggingConfiguration(req);
    }

    public void deleteBucketTagging(String bucketName) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        DeleteBucketTaggingConfigurationRequest req = new DeleteBucketTaggingConfigurationRequest(bucketName);
        getAwsClient(credential).deleteBucketTaggingConfiguration(req);
    }

    public String getBucketPolicy(String bucketName) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        GetBucketPolicyRequest req = new GetBucketPolicyRequest(bucketName);
        // Returns only the policy text from the SDK result.
        return getAwsClient(credential).getBucketPolicy(req).getPolicyText();
    }

    /**
     * The supplied MD5 is placed in the request's Content-MD5 header through S3RequestUtils, and
     * the confirm-remove-self-access flag is forwarded as given.
     */
    public void setBucketPolicy(String bucketName, String conf, String md5, Boolean confirmRemoveSelfBucketAccess) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        SetBucketPolicyRequest req = new SetBucketPolicyRequest(bucketName, conf).withConfirmRemoveSelfBucketAccess(
                confirmRemoveSelfBucketAccess);
        S3RequestUtils.fillContentMD5Header(req, md5);
        getAwsClient(credential).setBucketPolicy(req);
    }

    public void deleteBucketPolicy(String bucketName) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        DeleteBucketPolicyRequest req = new DeleteBucketPolicyRequest(bucketName);
        getAwsClient(credential).deleteBucketPolicy(req);
    }

    public ReplicationConfiguration getBucketReplication(String bucketName, HttpServletRequest request) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        GetBucketReplicationConfigurationRequest req = new GetBucketReplicationConfigurationRequest(bucketName);
        // The expected-bucket-owner header is copied only when present, so the SDK request carries
        // no owner check otherwise.
        if(request.getHeader("x-amz-expected-bucket-owner")!=null) {
            req.setExpectedBucketOwner(request.getHeader("x-amz-expected-bucket-owner"));
        }
        BucketReplicationConfiguration result = getAwsClient(credential).getBucketReplicationConfiguration(req);
        return S3EntityConverter.fromS3Model(result);
    }

    /**
     * Accepts either a plain bucket name or an S3 ARN; the ARN prefix is stripped before the
     * lookup. For example "arn:aws:s3:::logs" becomes "logs". Rejects the bucket if it uses SSE-C.
     */
    private void preCheckForBucketReplica(String bucketUrnName) {
        String bucketName = bucketUrnName;
        if (StringUtils.startsWith(bucketUrnName, "arn:aws:s3:::")) {
            bucketName = StringUtils.substring(bucketUrnName, StringUtils.length("arn:aws:s3:::"));
        }
        if (isSSECBucket(bucketName)) {
            throw new VossException(ErrorCategory.ERROR_CREATE_REPLICATION_WITH_SSEC_BUCKET, bucketName);
        }
    }

    /**
     * The source bucket and then every destination bucket are checked against SSE-C before
     * anything is sent, so one SSE-C bucket aborts the whole request with no backend change. Rules
     * are added under their own IDs. A null or empty rule list yields a configuration carrying
     * only the role.
     */
    public void setBucketReplication(String bucketName, ReplicationConfiguration conf,HttpServletRequest request) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        preCheckForBucketReplica(bucketName);
        BucketReplicationConfiguration s3Conf = new BucketReplicationConfiguration();
        s3Conf.setRoleARN(conf.getRole());
        if (conf.getRule() != null && !conf.getRule().isEmpty()) {
            conf.getRule().stream().forEach(e -> {
                preCheckForBucketReplica(e.getDestination().getBucket());
                s3Conf.addRule(e.getId(), S3EntityConverter.toS3Model(e));
            });
        }
        SetBucketReplicationConfigurationRequest req =
                new SetBucketReplicationConfigurationRequest(bucketName, s3Conf);
        // The object-lock token and the expected owner are forwarded only when their headers are
        // present.
        if(request.getHeader("x-amz-bucket-object-lock-token")!=null) {
            req.setToken(request.getHeader("x-amz-bucket-object-lock-token"));
        }
        if(request.getHeader("x-amz-expected-bucket-owner")!=null) {
            req.setExpectedBucketOwner(request.getHeader("x-amz-expected-bucket-owner"));
        }
        getAwsClient(credential).setBucketReplicationConfiguration(req);
    }

    public void deleteBucketReplication(String bucketName, HttpServletRequest request) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        DeleteBucketReplicationConfigurationRequest req =
                new DeleteBucketReplicationConfigurationRequest(bucketName);
        if(request.getHeader("x-amz-expected-bucket-owner")!=null) {
            req.setExpectedBucketOwner(request.getHeader("x-amz-expected-bucket-owner"));
        }
        getAwsClient(credential).deleteBucketReplicationConfiguration(req);
    }

    /**
     * Returns null when the bucket has no website configuration. Otherwise the index and error
     * document wrappers are always built from the SDK values, even when those values are null, and
     * routing rules are set only when the SDK returns a non-empty list.
     */
    public WebsiteConfiguration getBucketWebsite(String bucketName) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        GetBucketWebsiteConfigurationRequest req = new GetBucketWebsiteConfigurationRequest(bucketName);
        BucketWebsiteConfiguration s3Result = getAwsClient(credential).getBucketWebsiteConfiguration(req);
        if (s3Result == null) {
            return null;
        }
        WebsiteConfiguration result = new WebsiteConfiguration();
        result.setIndexDocument(new IndexDocument(s3Result.getIndexDocumentSuffix()));
        result.setErrorDocument(new ErrorDocument(s3Result.getErrorDocument()));
        result.setRedirectAllRequestsTo(S3EntityConverter.fromS3Model(s3Result.getRedirectAllRequestsTo()));
        if (s3Result.getRoutingRules() != null && !s3Result.getRoutingRules().isEmpty()) {
            result.setRoutingRules(
                    s3Result.getRoutingRules().stream().map(S3EntityConverter::fromS3Model).collect(Collectors.toList()));
        }
        return result;
    }

    /**
     * Only the parts present in the request are copied; a missing error or index document leaves
     * the SDK field unset, and the redirect is always passed through the converter.
     */
    public void setBucketWebsite(String bucketName, WebsiteConfiguration conf) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        BucketWebsiteConfiguration s3Conf = new BucketWebsiteConfiguration();
        if (conf.getErrorDocument() != null) {
            s3Conf.setErrorDocument(conf.getErrorDocument().getKey());
        }
        if (conf.getIndexDocument() != null) {
            s3Conf.setIndexDocumentSuffix(conf.getIndexDocument().getSuffix());
        }
        s3Conf.setRedirectAllRequestsTo(S3EntityConverter.toS3Model(conf.getRedirectAllRequestsTo()));
        if (conf.getRoutingRules() != null && !conf.getRoutingRules().isEmpty()) {
            s3Conf.setRoutingRules(
                    conf.getRoutingRules().stream().map(S3EntityConverter::toS3Model).collect(Collectors.toList()));
        }
        SetBucketWebsiteConfigurationRequest req = new SetBucketWebsiteConfigurationRequest(bucketName, s3Conf);
        getAwsClient(credential).setBucketWebsiteConfiguration(req);
    }

    public void deleteBucketWebsite(String bucketName) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        DeleteBucketWebsiteConfigurationRequest req = new DeleteBucketWebsiteConfigurationRequest(bucketName);
        getAwsClient(credential).deleteBucketWebsiteConfiguration(req);
    }

    /**
     * Returns the single metrics configuration for the given ID, converted from the SDK model.
     */
    public MetricsConfiguration getBucketMetrics(String bucketName, String id) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        GetBucketMetricsConfigurationRequest req =
                new GetBucketMetricsConfigurationRequest().withBucketName(bucketName).withId(id);
        GetBucketMetricsConfigurationResult result =
                getAwsClient(credential).getBucketMetricsConfiguration(req);
        return S3EntityConverter.fromS3Model(result.getMetricsConfiguration());
    }

    public void setBucketMetrics(String bucketName, String id, MetricsConfiguration conf) {
        com.amazonaws.services.s3.model.metrics.MetricsConfiguration s3Conf =
                S3EntityConverter.toS3Model(conf);
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        // A non-empty path ID overrides whatever ID the converted body carried; an empty or null
        // ID keeps the body's ID.
        if (!Strings.isNullOrEmpty(id)) {
            s3Conf.setId(id);
        }
        SetBucketMetricsConfigurationRequest req =
                new SetBucketMetricsConfigurationRequest().withBucketName(bucketName).withMetricsConfiguration(s3Conf);
        getAwsClient(credential).setBucketMetricsConfiguration(req);
    }

    public void deleteBucketMetrics(String bucketName, String id) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        DeleteBucketMetricsConfigurationRequest req =
                new DeleteBucketMetricsConfigurationRequest().withBucketName(bucketName).withId(id);
        getAwsClient(credential).deleteBucketMetricsConfiguration(req);
    }

    /**
     * Only the Enabled and Suspended statuses are copied. Any other value, such as an unset
     * status, yields a configuration with no status.
     */
    public AccelerateConfiguration getBucketAccelerate(String bucketName) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        BucketAccelerateConfiguration s3Result = getAwsClient(credential).getBucketAccelerateConfiguration(bucketName);
        AccelerateConfiguration result = new AccelerateConfiguration();
        if (BucketAccelerateStatus.Enabled.toString().equals(s3Result.getStatus())
                || BucketAccelerateStatus.Suspended.toString().equals(s3Result.getStatus())) {
            result.setStatus(s3Result.getStatus());
        }
        return result;
    }

    public void setBucketAccelerate(String bucketName, AccelerateConfiguration conf) {
        BucketAccelerateConfiguration s3Conf = new BucketAccelerateConfiguration(conf.getStatus());
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        SetBucketAccelerateConfigurationRequest req =
                new SetBucketAccelerateConfigurationRequest(bucketName, s3Conf);
        getAwsClient(credential).setBucketAccelerateConfiguration(req);
    }

    /**
     * Versioning goes through the s3Client helper directly rather than through an AmazonS3 client.
     */
    public VersioningConfiguration getBucketVersioning(String bucketName) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        return s3Client.getBucketVersioningConfiguration(bucketName, credential);
    }

    /**
     * This overload takes the credential from the caller and does no bucket credential lookup.
     */
    public VersioningConfiguration getBucketVersioning(String bucketName, StorageUserCredential credential) {
        return s3Client.getBucketVersioningConfiguration(bucketName, credential);
    }

    public void setBucketVersioning(String bucketName, VersioningConfiguration conf, String mfa) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        s3Client.setBucketVersioningConfiguration(bucketName, conf, mfa, credential);
    }

    /**
     * Like the overload above, the caller supplies the credential, so no lookup happens before the
     * versioning change.
     */
    public void setBucketVersioning(String bucketName, VersioningConfiguration conf, String mfa, StorageUserCredential credential) {
        s3Client.setBucketVersioningConfiguration(bucketName, conf, mfa, credential);
    }

    /**
     * Read through the REST client rather than the SDK. Any failure goes to formatException with a
     * "?logging" qualifier. The grants in the result are then converted through fillACLWithVcdIds;
     * a null configuration passes through unchanged.
     */
    public BucketLoggingStatus getBucketLogging(String bucketName) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        BucketLoggingStatus conf = null;
        try {
            conf = getS3RestClient().getBucketLogging(bucketName, credential);
        } catch (Exception e) {
            // NoSuchKey's message names the object, then the bucket
            formatException(e, "?logging", bucketName);
        }
        return exchangeBucketLoggingAcl(conf, credential.getTenantId(), false);
    }

    /**
     * Validates the body, then, when setLogDelivery is true and logging is enabled, gives the
     * log-delivery group WRITE and READ_ACP on the target bucket. It then converts the target
     * grants to canonical IDs and sends the configuration. If sending fails, only the grants this
     * call added are removed from the target bucket again before the error is formatted.
     */
    public void setBucketLogging(String bucketName, BucketLoggingStatus conf, boolean setLogDelivery) {
        if (conf == null) {
            throw new BadRequestException(ErrorCategory.MALFORMED_XML);
        }
        // An enabled-logging element with a blank target bucket is rejected before any ACL change.
        if (conf.getLoggingEnabled() != null && StringUtils.isBlank(conf.getLoggingEnabled().getTargetBucket())) {
            throw new BadRequestException(ErrorCategory.INVALID_REQUEST, "ERROR_MISSING_TARGET_BUCKET");
        }
        String targetBucket = null;
        List<Grant> grantsToBeAdded = new ArrayList<>();
        if (setLogDelivery && conf.getLoggingEnabled() != null) {
            targetBucket = conf.getLoggingEnabled().getTargetBucket();
            AccessControlPolicy policy = getBucketService().getBucketAcl(targetBucket);
            addLogDeliveryGroupGrant(policy, Permission.WRITE, grantsToBeAdded);
            addLogDeliveryGroupGrant(policy, Permission.READ_ACP, grantsToBeAdded);
            // The target ACL is rewritten only when at least one group grant was missing, so
            // repeated calls do not add duplicate grants.
            if (!grantsToBeAdded.isEmpty()) {
                policy.getGrants().addAll(grantsToBeAdded);
                getBucketService().setBucketAcl(targetBucket, policy, true);
            }
        }
        try {
            StorageUserCredential credential = getCredentialForBucket(bucketName);
            // Converts the grants inside conf in place to canonical IDs for the current tenant;
            // the return value is not needed because conf itself is changed.
            exchangeBucketLoggingAcl(conf, credential.getTenantId(), true);
            getS3RestClient().setBucketLogging(bucketName, conf, credential);
        } catch (Exception e) {
            // The rollback reads the target ACL again and keeps every grant except those matching
            // an added grant by grantee URI and permission. Group grants that existed before this
            // call were never added to grantsToBeAdded, so they survive.
            if (!grantsToBeAdded.isEmpty()) {
                AccessControlPolicy policy = getBucketService().getBucketAcl(targetBucket);
                List<Grant> newPolicy =
                        policy.getGrants().stream().filter(grant -> isReservedGrant(grant, grantsToBeAdded))
                                .collect(Collectors.toList());
                policy.setGrants(newPolicy);
                getBucketService().setBucketAcl(targetBucket, policy, true);
            }
            formatException(e, bucketName);
        }
    }

    /**
     * Converts the target grants in both directions: canonical IDs when sending (isCanonical true)
     * and fillACLWithVcdIds when reading. It changes the passed configuration in place. A null
     * configuration, disabled logging or no grants leave it untouched.
     */
    private BucketLoggingStatus exchangeBucketLoggingAcl(BucketLoggingStatus conf, String tenantId, boolean isCanonical) {
        if (conf != null && conf.getLoggingEnabled() != null && !CollectionUtils.isEmpty(
                conf.getLoggingEnabled().getTargetGrants())) {
            AccessControlPolicy policy = new AccessControlPolicy();
            policy.setGrants(conf.getLoggingEnabled().getTargetGrants());
            if (isCanonical) {
                policy = getAclService().fillACLWithCanonicalIds(policy, tenantId);
            } else {
                policy = getAclService().fillACLWithVcdIds(policy);
            }
            conf.getLoggingEnabled().setTargetGrants(policy.getGrants());
            return conf;
        }
        return conf;
    }

    private void addLogDeliveryGroupGrant(AccessControlPolicy policy, Permission permission,
                                          List<Grant> grantsToBeAdded) {
        // Adds a pending grant for the log-delivery group URI only when the target ACL does not
        // already give the group this permission.
        if (!policy.matchLogDeliveryGroupPermission(permission)) {
            Grantee grantee = new Grantee();
            grantee.setUri("http://acs.amazonaws.com/groups/s3/LogDelivery");
            grantsToBeAdded.add(new Grant(grantee, permission));
        }
    }

    /**
     * True when the grant is not one of the grants added by this call. For example, a
     * canonical-user grant whose URI is null never equals the group URI, so it is kept; a
     * log-delivery WRITE grant that was added is dropped.
     */
    private boolean isReservedGrant(Grant grant, List<Grant> grantsToBeAdded) {
        return grantsToBeAdded.stream().noneMatch(add -> add.getGrantee().getUri().equals(grant.getGrantee().getUri())
                && add.getPermission() == grant.getPermission());
    }

    public String getBucketLocation(String bucketName) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        return getAwsClient(credential).getBucketLocation(bucketName);
    }

    /**
     * The continuation token is passed through, so the caller pages by feeding back the token from
     * the previous result.
     */
    public ListMetricsConfigurations listBucketMetricsConfigurations(String bucketName, String continuationToken) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        ListBucketMetricsConfigurationsRequest req = new ListBucketMetricsConfigurationsRequest()
                .withBucketName(bucketName).withContinuationToken(continuationToken);
        ListBucketMetricsConfigurationsResult result =
                getAwsClient(credential).listBucketMetricsConfigurations(req);
        return S3EntityConverter.fromS3Model(result);
    }

    public ListAnalyticsConfigurationsResult listBucketAnalyticsConfigurations(String bucketName, String continuationToken) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        ListBucketAnalyticsConfigurationsRequest req = new ListBucketAnalyticsConfigurationsRequest()
                .withBucketName(bucketName).withContinuationToken(continuationToken);
        ListBucketAnalyticsConfigurationsResult s3Result =
                getAwsClient(credential).listBucketAnalyticsConfigurations(req);
        // Paging fields are always copied; the configuration list is set only when the backend
        // returns a non-empty one, otherwise it keeps the result object's default.
        ListAnalyticsConfigurationsResult result = new ListAnalyticsConfigurationsResult();
        result.setContinuationToken(s3Result.getContinuationToken());
        result.setNextContinuationToken(s3Result.getNextContinuationToken());
        result.setTruncated(s3Result.isTruncated());
        if (s3Result.getAnalyticsConfigurationList() != null && !s3Result.getAnalyticsConfigurationList().isEmpty()) {
            result.setAnalyticsConfiguration(s3Result.getAnalyticsConfigurationList().stream().map(S3EntityConverter::fromS3Model).collect(Collectors.toList()));
        }
        return result;
    }

    public ListInventoryConfigurationsResult listBucketInventoryConfigurations(String bucketName, String continuationToken) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        ListBucketInventoryConfigurationsRequest req = new ListBucketInventoryConfigurationsRequest()
                .withBucketName(bucketName).withContinuationToken(continuationToken);
        ListBucketInventoryConfigurationsResult s3Result =
                getAwsClient(credential).listBucketInventoryConfigurations(req);
        // Same copying rules as the analytics listing: paging fields always, the configuration
        // list only when non-empty.
        ListInventoryConfigurationsResult result = new ListInventoryConfigurationsResult();
        result.setTruncated(s3Result.isTruncated());
        result.setContinuationToken(s3Result.getContinuationToken());
        result.setNextContinuationToken(s3Result.getNextContinuationToken());
        if (s3Result.getInventoryConfigurationList() != null && !s3Result.getInventoryConfigurationList().isEmpty()) {
            result.setInventoryConfiguration(s3Result.getInventoryConfigurationList().stream().map(S3EntityConverter::fromS3Model).collect(Collectors.toList()));
        }
        return result;
    }

    /**
     * All returned tags go into one tag set, sorted by key. For example, backend keys "b", "a"
     * come back as "a", "b". With a null SDK result the Tagging object is empty and has no version
     * ID.
     */
    public Tagging getObjectTagging(String bucketName, String objectName, String versionId) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        GetObjectTaggingRequest req = new GetObjectTaggingRequest(bucketName, objectName, versionId);
        GetObjectTaggingResult taggingResult = getAwsClient(credential).getObjectTagging(req);
        Tagging result = new Tagging();
        if (taggingResult != null) {
            List<Tag> tags = taggingResult.getTagSet().stream().map(tag -> new Tag(tag.getKey(), tag.getValue())).sorted(
                    Comparator.comparing(Tag::getKey)).collect(Collectors.toList());
            TagSet tagSet = new TagSet();
            tagSet.setTags(tags);
            result.setTagSets(Collections.singletonList(tagSet));
            result.setVersionId(taggingResult.getVersionId());
        }
        return result;
    }

    /**
     * Every tag set is checked for duplicate keys before the write, so a duplicate fails without
     * contacting the backend. The write itself goes through the REST client with the original
     * Tagging object, and its return value is the result.
     */
    public String setObjectTagging(String bucketName, String objectName, Tagging tagging, String versionId) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        List<com.amazonaws.services.s3.model.Tag> tags = new ArrayList<>();
        tagging.getTagSets().forEach(tagSet -> {
            S3EntityConverter.validateDuplicateTags(tagSet.getTags());
            tagSet.getTags().forEach(tag -> tags.add(new com.amazonaws.services.s3.model.Tag(tag.getKey(), tag.getValue())));
        });
        return getS3RestClient().setObjectTagging(bucketName, objectName, versionId, tagging, credential);
    }

    public String deleteObjectTagging(String bucketName, String objectName, String versionId) {
        // Unlike most methods here, the credential is resolved for the specific object version
        // rather than for the bucket.
        StorageUserCredential credential = getCredentialForObject(bucketName, objectName, versionId);
        DeleteObjectTaggingRequest req = new DeleteObjectTaggingRequest(bucketName, objectName);
        req.setVersionId(versionId);

        DeleteObjectTaggingResult result = getAwsClient(credential).deleteObjectTagging(req);
        // A null SDK result gives a null version ID instead of an exception.
        return result == null ? null : result.getVersionId();
    }

    /**
     * Starts a multipart upload on the backend, then records a pending object locally. Encryption,
     * object-lock, storage class, tagging, redirect, standard headers, user metadata and ACL are
     * all taken from the request before the backend call.
     */
    public InitiateMultipartUploadResult initiateMultipartUpload(String bucketName, String objectName, AclSetting aclSetting,
                                                                 HttpServletRequest request) {
        // preconditions
        aclSetting = exchangeAclIdBeforeCreate(bucketName, aclSetting);
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        ObjectEncryptionConfig sseConfig = S3RequestUtils.extractObjectEncryptionConfig(request, true, false);
        // Without encryption headers, the bucket's default create-time encryption is used; with
        // them, SSE-C is validated for HTTPS.
        if (notset(sseConfig)) {// fall back to default
            sseConfig = loadDefaultCreateEncryptionConfig(bucketName);
        } else {// check if request is http protocol when using sse-c
            validateHttpsForSseC(sseConfig);
        }
        // end of precondition

        InitiateMultipartUploadRequest req = new InitiateMultipartUploadRequest(bucketName, objectName)
                .withRequesterPays(S3RequestUtils.extractRequestPayer(request))
                .withObjectLockLegalHoldStatus(request.getHeader("x-amz-object-lock-legal-hold"))
                .withObjectLockMode(request.getHeader("x-amz-object-lock-mode"))
                .withObjectLockRetainUntilDate(DateTimeHelper.fromISO8601(request.getHeader("x-amz-object-lock-retain-until-date")));

        // Standard content headers and user metadata go into the object metadata; the encryption
        // branch below then adds to the same object.
        ObjectMetadata objectMetadata = getObjectMetadataByHeaders(request);
        if (sseConfig != null) {
            // SSE-S3 only marks the metadata with AES-256. SSE-C puts the algorithm and key MD5 on
            // the metadata and the key itself on the request. SSE-KMS attaches key-management
            // parameters built from the KMS key ID and context. Any other type, or a null config,
            // adds nothing.
            if (EncryptionConfig.SSEType.SSE_S3 == sseConfig.getType()) {
                objectMetadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
            } else if (EncryptionConfig.SSEType.SSE_C == sseConfig.getType()) {
                objectMetadata.setSSECustomerAlgorithm(sseConfig.getSseCAlgorithm());
                objectMetadata.setSSECustomerKeyMd5(sseConfig.getSseCKeyMd5());
                req.setSSECustomerKey(new SSECustomerKey(sseConfig.getSseCKey()));
            } else if (EncryptionConfig.SSEType.SSE_KMS == sseConfig.getType()) {
                SSEAwsKeyManagementParams params =
                        new SSEAwsKeyManagementParams(sseConfig.getSseKmsKey()).withAwsKmsEncryptionContext(sseConfig.getSseKmsContext());
                req.setSSEAwsKeyManagementParams(params);
            }
        }
        req.setObjectMetadata(objectMetadata);
        // The storage-class header is forwarded as read, so an absent header passes null.
        req.withStorageClass(request.getHeader("x-amz-storage-class"));
        // The tagging header is parsed into a key/value map only when it is not blank, and each
        // entry becomes one SDK tag.
        if (StringUtils.isNotBlank(request.getHeader("x-amz-tagging"))) {
            Map<String, String> tagMap = S3RequestUtils.extractTagFromRequest(request);
            req.setTagging(new ObjectTagging(tagMap.entrySet().stream()
                                                     .map(entry -> new com.amazonaws.services.s3.model.Tag(entry.getKey(), entry.getValue()))
                                                     .collect(Collectors.toList())));
        }
        req.setRedirectLocation(request.getHeader("x-amz-website-redirect-location"));

        // A canned ACL and an explicit grant list can both be set. The grant list is used only
        // when it has at least one grant.
        if (aclSetting != null) {
            if (aclSetting.getCannedAcl() != null) {
                req.setCannedACL(S3EntityConverter.toCannedAccessControlList(aclSetting.getCannedAcl()));
            }
            if (aclSetting.getAclPolicy() != null && !aclSetting.getAclPolicy().getGrants().isEmpty()) {
                req.setAccessControlList(S3EntityConverter.toAccessControlList(aclSetting.getAclPolicy()));
            }
        }
        com.amazonaws.services.s3.model.InitiateMultipartUploadResult result =
                getAwsClient(credential).initiateMultipartUpload(req);
        // persist the pending multipart object
        ObjectBriefEx objectToPersist = getObjectToPersist(sseConfig, S3RequestUtils.extractMetadataFromRequest(request), result);
        objectToPersist.setMultiUpload(true);
        commonHandler.createRepositoryObject(bucketName, credential, objectToPersist);

        return S3EntityConverter.fromS3Model(result);
    }

    /**
     * Completes the upload on the backend, then replaces the pending local record with a record of
     * the finished object read back from the backend, and deletes the multipart record.
     */
    public CompleteMultipartUploadResult completeMultipartUpload(String bucketName, String objectName, String uploadId,
                                                                 CompleteMultipartUpload upload, boolean isRequesterPays) {
        // precondition
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        List<PartETag> partETags = null;
        // A missing body or part list is rejected before the backend is contacted; each part
        // becomes an SDK PartETag from its number and ETag.
        if (upload != null && upload.getPart() != null) {
            partETags = upload.getPart().stream().map(e -> new PartETag(e.getPartNumber(), e.geteTag()))
                    .collect(Collectors.toList());
        } else {
            throw new BadRequestException(ErrorCategory.MISSING_REQUEST_BODY);
        }

        CompleteMultipartUploadRequest req = new CompleteMultipartUploadRequest(bucketName, objectName, uploadId, partETags).withRequesterPays(isRequesterPays);
        com.amazonaws.services.s3.model.CompleteMultipartUploadResult s3Result = null;
        try {
            // An IllegalArgumentException raised while the SDK handles the request, for example
            // over the part list, is reported as a bad request instead of a server error.
            s3Result = getAwsClient(credential).completeMultipartUpload(req);
        } catch(java.lang.IllegalArgumentException ex){
            throw new BadRequestException(ex, ErrorCategory.INVALID_REQUEST, "ERROR_INVALID_MULTIPART_COMPLETE_REQUEST");
        }

        // check multi upload info
        MultiUploadInfo multiUploadInfo = commonHandler.getMultiUploadInfo(uploadId);
        // The lookup happens after the backend has completed the upload. When no record exists for
        // the upload ID, the call fails with NO_SUCH_KEY.
        if (multiUploadInfo == null) {
            throw new NoSuchResourceException(ErrorCategory.NO_SUCH_KEY, objectName, bucketName);
        }
        // encryption config recorded for the upload
        ObjectEncryptionConfig sseConfig =
                objectConverter.fromPO(multiUploadInfo, credential.getTenantId()).getEncryptionConfig();
        // fetch the newly created object
        ObjectBriefEx objectToPersist = s3Client.getObject(bucketName, objectName, sseConfig, credential);

        // persist the newly created object
        objectToPersist.setMultiUpload(false);
        // The finished object is stored before the multipart record is deleted, so a failure
        // between the two steps leaves the multipart record in place.
        commonHandler.createRepositoryObject(bucketName, credential, objectToPersist);
        // delete the multi upload info
        commonHandler.deleteRepositoryMultiUpload(uploadId);

        return S3EntityConverter.fromS3Model(s3Result);
    }

    /**
     * Aborts on the backend first; only if that succeeds is the local object record for the key
     * deleted. The version map has the single key and no version.
     */
    public void abortMultipartUpload(String bucketName, String objectName, String uploadId, boolean isRequesterPays) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        AbortMultipartUploadRequest req =
                new AbortMultipartUploadRequest(bucketName, objectName, uploadId).withRequesterPays(isRequesterPays);
        getAwsClient(credential).abortMultipartUpload(req);
        // delete multi upload object

        commonHandler.deleteRepositoryObjects(bucketName,
                                              new ObjectVersionMapBuilder().addObjects(Collections.singletonList(objectName)).build().originObjects(),
                                              credential);

    }

    public ListVersionsResult listAllVersions(String bucket, String prefix, StorageUserCredential credential) {
        // Delegates to the s3Client helper with the third argument fixed to false, using the
        // credential the caller supplies.
        return s3Client.listAllVersions(bucket, prefix, false, credential);
    }

    /**
     * Copies each standard content header only when it is not blank, so blank headers leave the
     * SDK defaults. Expires is parsed as an RFC 1123 date. User metadata from the request is
     * always set, even when the map is empty.
     */
    private ObjectMetadata getObjectMetadataByHeaders(HttpServletRequest request) {
        ObjectMetadata objectMetadata = new ObjectMetadata();
        if (StringUtils.isNotBlank(request.getHeader("Cache-Control"))) {
            objectMetadata.setCacheControl(request.getHeader("Cache-Control"));
        }
        if (StringUtils.isNotBlank(request.getHeader("Content-Disposition"))) {
            objectMetadata.setContentDisposition(request.getHeader("Content-Disposition"));
        }
        if (StringUtils.isNotBlank(request.getHeader("Content-Encoding"))) {
            objectMetadata.setContentEncoding(request.getHeader("Content-Encoding"));
        }
        if (StringUtils.isNotBlank(request.getHeader("Content-Language"))) {
            objectMetadata.setContentLanguage(request.getHeader("Content-Language"));
        }
        if (StringUtils.isNotBlank(request.getHeader("Content-Type"))) {
            objectMetadata.setContentType(request.getHeader("Content-Type"));
        }
        if (StringUtils.isNotBlank(request.getHeader("Expires"))) {
            objectMetadata.setExpirationTime(DateTimeHelper.fromRFC1123(request.getHeader("Expires")));
        }
        // pass user metadata from the request headers
        objectMetadata.setUserMetadata(S3RequestUtils.extractMetadataFromRequest(request));
        return objectMetadata;
    }

    public UploadPartResult uploadPart(String bucketName, String objectName, Integer partNumber, String uploadId,
                                       HttpServletRequest request) {
        // Content-type validation is skipped only when the application environment says to ignore
        // content validation.
        if (!appEnv.ignoreContentValidation()) {
            S3RequestUtils.validateContentTypeHeader(request);
        }
        UploadPartRequest req = new UploadPartRequest();
        req.setUploadId(uploadId);
        req.setPartNumber(partNumber);
        // length of the part taken from the request
        Long size = S3RequestUtils.getContentLength(request);

        // The part size comes from the request's content length, and the body is streamed straight
        // from the servlet input stream, so it is never buffered here.
        req.setPartSize(size);
        try {
            req.setInputStream(request.getInputStream());
        } catch (IOException e) {
            throw new BadRequestException(e, ErrorCategory.UNEXPECTED_CONTENT, "ERROR_FAILED_READ_BODY");
        }
        // Encryption is resolved the same way as at initiation: explicit headers are checked for
        // HTTPS, otherwise the bucket default applies. Only an SSE-C result changes the part
        // request, because the key must be sent with every SSE-C part.
        ObjectEncryptionConfig sseConfig = S3RequestUtils.extractObjectEncryptionConfig(request, true, false);
        if (notset(sseConfig)) {// fall back to default
            sseConfig = loadDefaultCreateEncryptionConfig(bucketName);
        } else {// check if request is http protocol when using sse-c
            validateHttpsForSseC(sseConfig);
        }

        if (sseConfig != null && sseConfig.getType() == EncryptionConfig.SSEType.SSE_C) {
            SSECustomerKey sseCustomerKey = new SSECustomerKey(sseConfig.getSseCKey());
            sseCustomerKey.setAlgorithm(sseConfig.getSseCAlgorithm());
            sseCustomerKey.setMd5(sseConfig.getSseCKeyMd5());
            req.setSSECustomerKey(sseCustomerKey);
        }
        // content md5
        req.setMd5Digest(request.getHeader("Content-MD5"));

        // Name of the bucket from which the input stream is to be uploaded
        req.setBucketName(bucketName);
        // Identifies the object key to which the input stream is to be uploaded
        req.setKey(objectName);
        req.setRequesterPays(S3RequestUtils.extractRequestPayer(request));

        // The credential is looked up only after the request is fully built, so header and body
        // errors above surface before any credential lookup.
        StorageUserCredential credential = getCredentialForBucket(bucketName);

        com.amazonaws.services.s3.model.UploadPartResult s3Result = getAwsClient(credential).uploadPart(req);

        return S3EntityConverter.fromS3Model(s3Result);
    }

    public ListPartsOutput listParts(String bucketName, String objectName, String uploadId, String encodingType,
                                     Integer maxParts, Integer partNumberMarker, boolean isRequesterPays) {
        // The max-parts value is forwarded as given, possibly null; the part-number marker is set
        // only when present.
        ListPartsRequest req = new ListPartsRequest(bucketName, objectName, uploadId).withRequesterPays(isRequesterPays);
        req.setEncodingType(encodingType);
        req.setMaxParts(maxParts);
        if (partNumberMarker != null) {
            req.setPartNumberMarker(partNumberMarker);
        }
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        ListPartsOutput result = S3EntityConverter.fromS3Model(getAwsClient(credential).listParts(req));
        // Owners and initiators in the listing are collected and exchanged for tenant-facing IDs
        // in one call.
        if (result != null) {
            List<Owner> entitiesToFix = new ArrayList<>();
            fillExchangeOwnerData(entitiesToFix, result);
            commonHandler.exchangeOwnership(entitiesToFix, getCurrentTenantId());
        }
        return result;
    }

    public CopyPartResult copyUploadPart(String bucketName, String objectName, Integer partNumber, String uploadId,
                                         HttpServletRequest request, boolean isRequesterPays) {
        CopyPartRequest req =
                new CopyPartRequest().withDestinationBucketName(bucketName).withDestinationKey(objectName).withPartNumber(partNumber).withUploadId(
                        uploadId).withRequesterPays(isRequesterPays);
        // The copy-source header is parsed into a map whose "source_bucket", "source_object" and
        // "versionId" entries become the source of the part copy.
        Map<String, String> source = S3RequestUtils.extractCopySource(request.getHeader("x-amz-copy-source"));
        req.setSourceBucketName(source.get("source_bucket"));
        req.setSourceKey(source.get("source_object"));
        req.setSourceVersionId(source.get("versionId"));

        Map<String, Long> range = extractCopySourceRange(request.getHeader("x-amz-copy-source-range"));
        // The byte range is applied only when the parsed range map has entries; otherwise the
        // whole source object is copied.
        if (!CollectionUtils.isEmpty(range.values())) {
            req.setFirstByte(range.get("first"));
            req.setLastByte(range.get("last"));
        }
        // Destination encryption follows the same fallback as uploadPart. A destination customer
        // key is attached whenever the key is not blank, whatever the config type.
        ObjectEncryptionConfig destinationSSEConfig = S3RequestUtils.extractObjectEncryptionConfig(request, true, false);
        if (notset(destinationSSEConfig)) {// fall back to default
            destinationSSEConfig = loadDefaultCreateEncryptionConfig(bucketName);
        } else {// check if request is http protocol when using sse-c
            validateHttpsForSseC(destinationSSEConfig);
        }
        if (destinationSSEConfig != null && StringUtils.isNotBlank(destinationSSEConfig.getSseCKey())) {
            SSECustomerKey destinationSSE = new SSECustomerKey(destinationSSEConfig.getSseCKey());
            destinationSSE.setAlgorithm(destinationSSEConfig.getSseCAlgorithm());
            destinationSSE.setMd5(destinationSSEConfig.getSseCKeyMd5());
            req.setDestinationSSECustomerKey(destinationSSE);
        }
        // The second extraction, with the flags reversed, yields the source-side settings, so an
        // SSE-C source can be decrypted with its own key.
        ObjectEncryptionConfig sourceSSEConfig = S3RequestUtils.extractObjectEncryptionConfig(request, false, true);
        if (sourceSSEConfig != null && StringUtils.isNotBlank(sourceSSEConfig.getSseCKey())) {
            SSECustomerKey sourceSSE = new SSECustomerKey(sourceSSEConfig.getSseCKey());
            sourceSSE.setAlgorithm(sourceSSEConfig.getSseCAlgorithm());
            sourceSSE.setMd5(sourceSSEConfig.getSseCKeyMd5());
            req.setSourceSSECustomerKey(sourceSSE);
        }
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        // evaluate the conditional headers against the source before copying
        ConditionalRequestsConfig conditional = S3RequestUtils.extractConditionalConfig(request, true);
        // Conditional headers are first checked against the source through the s3Client helper,
        // then also copied onto the copy request so the backend applies them too.
        if (conditional.hasConditionalConfig()) {
            s3Client.optionConditionalRequest(credential,
                                              S3RequestUtils.constructCopyRequest(req, sourceSSEConfig, conditional));
            S3RequestUtils.populateConditionalRequest(req, conditional);
        }
        com.amazonaws.services.s3.model.CopyPartResult s3Result = getAwsClient(credential).copyPart(req);
        // The SDK returns null from copyPart when a copy constraint is not met, so a null result
        // with conditions present is reported as PRECONDITION_FAILED.
        if(s3Result==null&&conditional.hasConditionalConfig()){
            throw new VossException(ErrorCategory.PRECONDITION_FAILED);
        }
        // The source version ID is passed to the converter because the SDK result is converted
        // together with it.
        return S3EntityConverter.fromS3Model(s3Result, req.getSourceVersionId());
    }

    /**
     * Lists in-progress uploads, then exchanges each upload's owner and initiator IDs for
     * tenant-facing ones in one call.
     */
    public ListBucketUploadsResult listUploadsInBucket(String bucketName, String prefix, String delimiter,
                                                       String encodingType, int maxUploads, String keyMarker, String uploadIdMarker) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        ListMultipartUploadsRequest request = new ListMultipartUploadsRequest(bucketName).withPrefix(prefix)
                .withDelimiter(delimiter).withEncodingType(encodingType).withMaxUploads(maxUploads)
                .withKeyMarker(keyMarker).withUploadIdMarker(uploadIdMarker);
        ListBucketUploadsResult result = listRawUploadsInBucketWithCredential(credential, request);
        if (result != null && result.getUploads() != null) {
            List<Owner> entitiesToFix = new ArrayList<>();
            result.getUploads().forEach(upload -> fillExchangeOwnerData(entitiesToFix, upload));
            commonHandler.exchangeOwnership(entitiesToFix, getCurrentTenantId());
        }
        return result;
    }

    /**
     * Returns the listing without any owner exchange, using the credential the caller supplies.
     */
    public ListBucketUploadsResult listRawUploadsInBucketWithCredential(StorageUserCredential credential,
                                                                        ListMultipartUploadsRequest request) {
        return S3EntityConverter.fromS3Model(getAwsClient(credential).listMultipartUploads(request));
    }

    public GetBucketRequestPaymentOutput getBucketRequestPayment(String bucketName) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        // The backend answer is a single boolean, which the converter turns into a payer output.
        boolean isRequesterPays = getAwsClient(credential).isRequesterPaysEnabled(bucketName);
        return S3EntityConverter.fromS3Model(isRequesterPays);
    }

    public void setBucketRequestPayment(String bucketName, RequestPaymentConfiguration configuration) {
        // A missing payer is treated as malformed XML. A requester payer enables requester-pays, a
        // bucket-owner payer disables it, and any other value fails with INVALID_PAYER before any
        // backend call.
        if (configuration.getPayer() == null) {
            throw new BadRequestException(ErrorCategory.MALFORMED_XML);
        }
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        AmazonS3 client = getAwsClient(credential);
        if (Payer.isRequester(configuration.getPayer())) {
            client.enableRequesterPays(bucketName);
        } else if (Payer.isBucketOwner(configuration.getPayer())) {
            client.disableRequesterPays(bucketName);
        } else {
            throw new VossException(ErrorCategory.INVALID_PAYER);
        }
    }

    /**
     * Public-access-block set, get and delete, and policy status, are direct pass-throughs through
     * the converter.
     */
    public void setPublicAccessBlock(String bucketName, PublicAccessBlockConfiguration config) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        SetPublicAccessBlockRequest request = new SetPublicAccessBlockRequest().withBucketName(bucketName)
                .withPublicAccessBlockConfiguration(S3EntityConverter.toS3Model(config));
        getAwsClient(credential).setPublicAccessBlock(request);
    }

    public PublicAccessBlockConfiguration getPublicAccessBlock(String bucketName) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        GetPublicAccessBlockRequest request = new GetPublicAccessBlockRequest().withBucketName(bucketName);
        GetPublicAccessBlockResult result = getAwsClient(credential).getPublicAccessBlock(request);
        return S3EntityConverter.fromS3Model(result);
    }

    public void deletePublicAccessBlock(String bucketName) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        DeletePublicAccessBlockRequest request = new DeletePublicAccessBlockRequest().withBucketName(bucketName);
        getAwsClient(credential).deletePublicAccessBlock(request);
    }

    public PolicyStatus getBucketPolicyStatus(String bucketName) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        GetBucketPolicyStatusRequest request = new GetBucketPolicyStatusRequest().withBucketName(bucketName);
        GetBucketPolicyStatusResult result = getAwsClient(credential).getBucketPolicyStatus(request);
        return S3EntityConverter.fromS3Model(result);
    }

    /**
     * The lock configuration is sent first. Bucket metadata is updated only after the backend
     * accepts it and only if a bucket record exists. A config without a rule removes the rule-set
     * marker; a config with a rule stores "true". The return value is the backend's
     * requester-charged flag in both cases.
     */
    public boolean setObjectLockConfiguration(String bucketName, boolean isRequesterPays, String token,
                                              ObjectLockConfiguration config) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        SetObjectLockConfigurationRequest request = new SetObjectLockConfigurationRequest().withBucketName(bucketName)
                .withRequesterPays(isRequesterPays)
                .withToken(token)
                .withObjectLockConfiguration(S3EntityConverter.toS3Model(config));
        SetObjectLockConfigurationResult result = getAwsClient(credential).setObjectLockConfiguration(request);

        // update bucket metadata
        BucketInfo bucketInfo = commonHandler.getBucketInfoByName(bucketName);
        if (bucketInfo == null) {
            return result.isRequesterCharged();
        }

        if(config.getRule()==null){
            bucketInfo.getMetadata().remove("x-vmware-object-lock-rule-set");
        }else{
            bucketInfo.getMetadata().put("x-vmware-object-lock-rule-set",Boolean.TRUE.toString());
        }

        commonHandler.saveBucketInfo(bucketInfo);

        return result.isRequesterCharged();
    }

    public ObjectLockConfiguration getObjectLockConfiguration(String bucketName) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        GetObjectLockConfigurationRequest request = new GetObjectLockConfigurationRequest().withBucketName(bucketName);
        GetObjectLockConfigurationResult result = getAwsClient(credential).getObjectLockConfiguration(request);
        return S3EntityConverter.fromS3Model(result);
    }

    /**
     * Forwards retention with the governance-bypass and requester-pays flags, and returns whether
     * the requester was charged.
     */
    public boolean setObjectRetention(String bucketName, String objectKey, String versionId, boolean isRequesterPays,
                                      boolean bypassGovernanceRetention, Retention config) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        SetObjectRetentionRequest request = new SetObjectRetentionRequest().withBucketName(bucketName)
                .withKey(objectKey).withVersionId(versionId).withRequesterPays(isRequesterPays)
                .withBypassGovernanceRetention(bypassGovernanceRetention)
                .withRetention(S3EntityConverter.toS3Model(config));
        SetObjectRetentionResult result = getAwsClient(credential).setObjectRetention(request);
        return result.isRequesterCharged();
    }

    /**
     * Reads retention for the given object version, converted through S3EntityConverter.
     */
    public Retention getObjectRetention(String bucketName, String objectKey, String versionId, boolean isRequesterPays) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        GetObjectRetentionRequest request = new GetObjectRetentionRequest().withBucketName(bucketName)
                .withKey(objectKey).withVersionId(versionId).withRequesterPays(isRequesterPays);
        GetObjectRetentionResult result = getAwsClient(credential).getObjectRetention(request);
        return S3EntityConverter.fromS3Model(result);
    }

    /**
     * Forwards the legal hold for the given object version, and returns whether the requester was
     * charged.
     */
    public boolean setObjectLegalHold(String bucketName, String objectKey, String versionId, boolean isRequesterPays,
                                      LegalHold config) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        SetObjectLegalHoldRequest request = new SetObjectLegalHoldRequest().withBucketName(bucketName)
                .withKey(objectKey).withVersionId(versionId).withRequesterPays(isRequesterPays)
                .withLegalHold(S3EntityConverter.toS3Model(config));
        SetObjectLegalHoldResult result = getAwsClient(credential).setObjectLegalHold(request);
        return result.isRequesterCharged();
    }

    /**
     * Reads the legal hold for the given object version, converted through S3EntityConverter.
     */
    public LegalHold getObjectLegalHold(String bucketName, String objectKey, String versionId, boolean isRequesterPays) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        GetObjectLegalHoldRequest request = new GetObjectLegalHoldRequest().withBucketName(bucketName)
                .withKey(objectKey).withVersionId(versionId).withRequesterPays(isRequesterPays);
        GetObjectLegalHoldResult result = getAwsClient(credential).getObjectLegalHold(request);
        return S3EntityConverter.fromS3Model(result);
    }

    /**
     * Replaces the bucket's notification configuration with the converted one.
     */
    public void setBucketNotificationConfiguration(String bucketName, BucketNotificationConfiguration config) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        getAwsClient(credential).setBucketNotificationConfiguration(bucketName, S3EntityConverter.toS3Model(config));
    }

    /**
     * Reads the bucket's notification configuration and converts it back to the service model.
     */
    public BucketNotificationConfiguration getBucketNotificationConfiguration(String bucketName) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        com.amazonaws.services.s3.model.BucketNotificationConfiguration result =
                getAwsClient(credential).getBucketNotificationConfiguration(bucketName);
        return S3EntityConverter.fromS3Model(result);
    }

    /**
     * The converter builds the restore request from the body; the version ID and requester-pays
     * flag are set afterwards, so they override anything the converter put there.
     */
    public RestoreObjectResult restoreObject(String bucketName, String objectKey, String versionId,
                                             RestoreRequest config, boolean isRequesterPays) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        RestoreObjectRequest request = S3EntityConverter.toS3Model(bucketName, objectKey, config);
        request.setVersionId(versionId);
        request.setRequesterPays(isRequesterPays);
        return getAwsClient(credential).restoreObjectV2(request);
    }

    public ContentResource selectObjectContent(String bucketName, String objectKey,
                                               SelectObjectContentRequest config, ObjectEncryptionConfig encrypt) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        com.amazonaws.services.s3.model.SelectObjectContentRequest request =
                S3EntityConverter.toS3Model(bucketName, objectKey, config, encrypt);
        // Only the records part of the select event stream is exposed to the caller, as a content
        // resource.
        SelectObjectContentResult result = getAwsClient(credential).selectObjectContent(request);
        return new ContentResource(result.getPayload().getRecordsInputStream());
    }

    /**
     * Fetched through the REST client. The content type kept is only the media type's primary
     * type; for example "application/x-bittorrent" becomes "application". If an exception is
     * raised, it goes to formatException, and resource stays null unless that call throws.
     */
    public ContentResource getObjectTorrent(String bucketName, String objectKey, boolean isRequesterPays) {
        StorageUserCredential credential = getCredentialForBucket(bucketName);
        ContentResource resource = null;
        try {
            ResponseEntity<Resource> result =
                    getS3RestClient().getObjectTorrent(bucketName, objectKey, credential, isRequesterPays);
            HttpHeaders headers = result.getHeaders();
            resource = new ContentResource(result.getBody().getInputStream(), objectKey,
                                           headers.getContentLength(), headers.getContentType().getType());
            resource.setHeaders(headers);
        } catch (Exception e) {
            formatException(e, bucketName, objectKey);
        }
        return resource;
    }

    /**
     * Builds the pending local record from the backend's key and upload ID, with the chosen
     * encryption config and user metadata. The last-modified time is the local current time, not a
     * backend value.
     */
    private ObjectBriefEx getObjectToPersist(ObjectEncryptionConfig sseConfig, Map<String, String> metadata,
                                             com.amazonaws.services.s3.model.InitiateMultipartUploadResult result) {
        ObjectBriefEx object = new ObjectBriefEx();
        object.setKey(result.getKey());
        object.setEncryptionConfig(sseConfig);
        object.setCustomMetadata(metadata);
        object.setLastModified(new Date());
        object.setUploadId(result.getUploadId());
        return object;
    }

    /**
     * The owner is queued for ID exchange unless it is null or the anonymous ID. The initiator is
     * queued unless it is null, anonymous, or an IAM user.
     */
    private void fillExchangeOwnerData(List<Owner> entitiesToFix, MultipartUploadResultBase result) {
        if(result.getOwner() != null && !StringUtils.equals(platformService.getAnonymousId(), result.getOwner().getId())){
            entitiesToFix.add(result.getOwner());
        }
        if (result.getInitiator() != null) {
            // for IAM user, don't fix
            if (!StringUtils.equals(platformService.getAnonymousId(), result.getInitiator().getId())
                    && !UserHelper.isIAMUser(result.getInitiator().getId())) {
                entitiesToFix.add(result.getInitiator());
            }
        }
    }
}
