/*
 * Reconciles stored bucket and multipart-upload records with storage for buckets that have
 * lifecycle rules. run ignores its index range and returns no tags. It handles expiration first:
 * buckets that storage reports as gone are cleaned up with their objects, and the rest have their
 * objects resynced. It then handles abortion: stored multipart uploads that storage no longer
 * lists are deleted. For each bucket it builds a system credential for the owner, resolved per
 * platform type, and writes it to the inherited credential field that the later storage calls
 * read.
 */
package com.vmware.voss.handler.impl.action;

import com.amazonaws.services.s3.model.ListMultipartUploadsRequest;
import com.vmware.voss.PlatformType;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.data.model.BucketInfo;
import com.vmware.voss.data.model.MultiUploadInfo;
import com.vmware.voss.data.model.UserKeyInfo;
import com.vmware.voss.data.repository.MultiUploadInfoRepository;
import com.vmware.voss.data.repository.UserKeyInfoRepository;
import com.vmware.voss.error.NoSuchResourceException;
import com.vmware.voss.model.IdentitySource;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageCredentialBuilder;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.ListBucketUploadsResult;
import com.vmware.voss.model.s3.MultipartUploadResultBase;
import com.vmware.voss.quartz.model.JobSyncEntityTag;
import com.vmware.voss.service.impl.S3ServiceProxy;
import com.vmware.voss.util.AmazonPlatformIdentifierHelper;
import com.vmware.voss.util.DBCryptoFactory;
import com.vmware.voss.util.IdUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncBucketsForLifecycleAction extends SyncObjectsAction {

    private static final Logger logger = LoggerFactory.getLogger(SyncBucketsForLifecycleAction.class);

    private final UserKeyInfoRepository userKeyInfoRepository;
    private final S3ServiceProxy s3ServiceProxy;
    private final MultiUploadInfoRepository multiUploadInfoRepository;
    private final AmazonPlatformIdentifierHelper identifierHelper;

    public SyncBucketsForLifecycleAction(UserKeyInfoRepository userKeyInfoRepository,
                                         S3ServiceProxy s3ServiceProxy,
                                         MultiUploadInfoRepository multiUploadInfoRepository,
                                         CommonActionRequest actionRequest,
                                         AmazonPlatformIdentifierHelper identifierHelper) {
        super(null, actionRequest);
        this.userKeyInfoRepository = userKeyInfoRepository;
        this.s3ServiceProxy = s3ServiceProxy;
        this.multiUploadInfoRepository = multiUploadInfoRepository;
        this.identifierHelper = identifierHelper;
    }

    @Override
    protected List<JobSyncEntityTag> runWithLogContext(int from, int to) {
        return run(from, to);
    }

    @Override
    protected Map<String, StorageUserCredential> getCredentialMap() {
        return new HashMap<>();
    }

    @Override
    public List<JobSyncEntityTag> run(int fromIndex, int toIndex) {
        String platform = ContextHolder.getPlatformName();
        // Expiration is handled before abortion, and both use the platform name from the current
        // context only for logging.
        syncForExpire(platform);
        syncForAbort(platform);
        return Collections.emptyList();
    }

    private void syncForExpire(String platform) {
        List<BucketInfo> bucketsToExpire = handler.getAllBucketsToExpire();
        if (CollectionUtils.isEmpty(bucketsToExpire)) {
            logger.debug("Skip syncing buckets and related objects with lifecycle expiration configured " +
                    "for platform since there is no bucket to expire.");
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Start syncing buckets and related objects of buckets [{}] " +
                    "with lifecycle expiration configured for platform {} ...", getBucketsLogName(bucketsToExpire), platform);
        }
        List<BucketInfo> bucketsExpired = new ArrayList<>();
        // Expired buckets are collected during the loop and cleaned up only after it finishes.
        bucketsToExpire.forEach(bucketInfo -> {
            String bucketName = bucketInfo.getName();
            try {
                // The credential goes into the shared field because headBucket and syncObjects
                // read it from there.
                credential = getUserCredential(bucketName, bucketInfo.getStorageTenantId(), getOwnerName(bucketInfo));
                s3Client.headBucket(bucketName, credential);
                syncObjects(getStorageObjectsToSync(bucketName), bucketName);
            } catch (NoSuchResourceException e) {
                bucketsExpired.add(bucketInfo);
            } catch (Exception e) {
                // Other failures are logged, with the user when a credential is set, and the loop
                // moves on to the next bucket.
                if (credential != null) {
                    logger.warn(String.format("Failed to sync bucket %s for user %s on tenant %s for lifecycle expiration.",
                            bucketInfo.getName(), credential.getUserId(), credential.getTenantId()), e);
                } else {
                    logger.warn(String.format("Failed to sync bucket %s for lifecycle expiration.", bucketInfo.getName()), e);
                }
            }
        });
        if (CollectionUtils.isNotEmpty(bucketsExpired)) {
            bucketsExpired.forEach(bucketExpired ->
                    handler.cleanUpBucketAndAssociatedObjectByBucketPath(bucketExpired.getPath()));
        }
        logger.debug("Finish syncing buckets and related objects for lifecycle expiration for platform {}.", platform);
    }

    private void syncForAbort(String platform) {
        List<BucketInfo> bucketsToAbort = handler.getAllBucketsToAbort();
        if (CollectionUtils.isEmpty(bucketsToAbort)) {
            logger.debug("Skip syncing multipart info for buckets with lifecycle incomplete " +
                    "multipart upload abortion configured for platform since there is no upload to abort.");
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Start syncing multipart info for buckets [{}] " +
                    "with lifecycle incomplete multipart upload abortion configured for platform {} ...", getBucketsLogName(bucketsToAbort), platform);
        }
        for (BucketInfo bucketInfo : bucketsToAbort) {
            String bucketName = bucketInfo.getName();
            credential = getUserCredential(bucketInfo.getName(), bucketInfo.getStorageTenantId(), getOwnerName(bucketInfo));
            // A null credential means that on AMAZON no stored secret key matched the access key,
            // so this bucket is skipped.
            if (credential == null) {
                continue;
            }
            ListBucketUploadsResult result = s3ServiceProxy
                    .listRawUploadsInBucketWithCredential(credential, new ListMultipartUploadsRequest(bucketName));
            // A null or empty upload listing yields an empty id list, so every stored upload of
            // the bucket is deleted below.
            List<String> livedUploadIds = CollectionUtils.isEmpty(result.getUploads())
                    ? Collections.emptyList()
                    : result.getUploads().stream().map(MultipartUploadResultBase::getUploadId).collect(Collectors.toList());
            List<MultiUploadInfo> multiUploadInfoList = multiUploadInfoRepository.findAllByBucketPath(bucketInfo.getPath());
            // Stored uploads whose id storage no longer lists are deleted. For example, stored A,
            // B and C against live A and C removes B only.
            multiUploadInfoList.stream().filter(multiUploadInfo -> !livedUploadIds.contains(multiUploadInfo.getUploadId()))
                    .forEach(info -> {
                        multiUploadInfoRepository.deleteById(info.getUploadId());
                        if (logger.isDebugEnabled()) {
                            logger.debug("Remove multipart upload {} since it is aborted by lifecycle on bucket {}.",
                                    info.getUploadId(), info.getBucketPath());
                        }
                    });
        }
        logger.debug("Finish syncing multipart info for buckets with lifecycle incomplete " +
                "multipart upload abortion configured for platform {}.", platform);
    }

    /**
     * Resolves the owner name used for the credential. On AMAZON, the storage tenant alias is
     * mapped to its first tenant id; a blank bucket name yields the admin user name, and otherwise
     * the owner id's user alias is used. On ECS, the tenant and owner are combined by IdUtils. On
     * any other platform, the stored owner is returned as is.
     */
    private String getOwnerName(BucketInfo bucketInfo) {
        String storageTenantId = bucketInfo.getStorageTenantId();
        if (isAMAZON()) {
            // iterator().next() throws NoSuchElementException when the alias maps to no tenant.
            String tenantId = tenantAliasService.getTenantIdsByAlias(storageTenantId).iterator().next();
            if (StringUtils.isBlank(bucketInfo.getName())) {
                return identifierHelper.getAdminUserName(storageTenantId);
            }

            return tenantAliasService.getUserAlias(PlatformType.AMAZON.name(), tenantId, bucketInfo.getOwnerId());
        }

        if (PlatformType.ECS == ContextHolder.getPlatformType()) {
            return IdUtils.userNameCombineByAt(storageTenantId, bucketInfo.getOwner());
        }

        return bucketInfo.getOwner();
    }

    private String getBucketsLogName(List<BucketInfo> buckets) {
        return buckets.stream().map(BucketInfo::getName).collect(Collectors.joining(","));
    }

    private StorageUserCredential getUserCredential(String bucket, String platformTenantId, String platformUsername) {
        // The admin client returns the owner's existing S3 key pair or creates one on storage.
        S3Credential s3Credential = adminClient.getOrCreateS3Credential(platformTenantId, platformUsername);
        if (isAMAZON()) {
            // for platform AMAZON, secret key is get from DB
            String ak = s3Credential.getAccessKey();
            // Only a key record that is not marked deleted counts. Its stored secret is decrypted
            // before use.
            Optional<String> sk = userKeyInfoRepository.findByIdAndDeletedFalse(ak)
                    .map(UserKeyInfo::getSecretKey);
            if (!sk.isPresent()) {
                logger.debug("Bucket {} owned by platform user {} on storage tenant {} for platform AMAZON " +
                                "cannot be synced for lifecycle expiration " +
                                "since mapped secret key for owner with access key {} cannot be found.",
                        bucket, platformUsername, platformTenantId, ak);
                return null;
            }
            s3Credential.setSecretKey(DBCryptoFactory.newInstance().decrypt(sk.get()));
        }
        // The storage tenant id fills both tenantId and platformTenantId. The credential always
        // carries the TENANT_USER role and the SYSTEM source.
        return new StorageCredentialBuilder()
                .sourceType(IdentitySource.SYSTEM)
                .tenantId(platformTenantId)
                .platformTenantId(platformTenantId)
                .userId(platformUsername)
                .username(s3Credential.getOwner())
                .userRole(TenantUser.Role.TENANT_USER)
                .accessKey(s3Credential.getAccessKey())
                .secretKey(s3Credential.getSecretKey())
                .build();
    }

    private boolean isAMAZON() {
        return PlatformType.AMAZON == ContextHolder.getPlatformType();
    }
}
