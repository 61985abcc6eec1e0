/*
 * Syncs a slice of a supplied bucket list into the local store. For each bucket in the index
 * range, it drops stale records. If no record exists at the bucket's path, it registers the bucket
 * with region, type, owner and optional object-lock flags taken from storage. It then syncs the
 * bucket's objects in batches and folds their metrics into one map, which becomes the returned
 * tags. The supplied credentials are keyed by owner into the inherited credential map at
 * construction. A failure on one bucket is logged and recorded as a status metric, so the rest of
 * the slice still runs.
 */
package com.vmware.voss.handler.impl.action;

import com.amazonaws.services.s3.model.GetObjectLockConfigurationRequest;
import com.amazonaws.services.s3.model.GetObjectLockConfigurationResult;
import com.amazonaws.services.s3.model.ObjectLockEnabled;
import com.vmware.voss.AppEnv;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.constant.ReservedPrefix;
import com.vmware.voss.converter.BucketConverter;
import com.vmware.voss.data.model.BucketType;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.quartz.model.JobSyncEntityTag;
import com.vmware.voss.quartz.util.JobSyncUtil;
import com.vmware.voss.util.UserHelper;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetBucketsAction extends SyncObjectsAction {

    private static final Logger logger = LoggerFactory.getLogger(GetBucketsAction.class);

    List<BucketEx> buckets;

    public GetBucketsAction(List<BucketEx> buckets,
                            Set<StorageUserCredential> credentials,
                            CommonActionRequest actionRequest,
                            String trackingId,
                            AppEnv appEnv) {
        super(null, actionRequest, appEnv);
        this.buckets = buckets;
        this.trackingId = trackingId;
        // Collectors.toMap throws IllegalStateException when two credentials yield the same owner
        // key, so the set may hold only one credential per tenant, user and platform-user
        // combination.
        credentialMap.putAll(credentials.stream()
                .collect(Collectors.toMap(c->getOwnerKey(c.getPlatformTenantId(), c.getUserId(), c.getPlatformUserId()),c->c)));
    }

    public GetBucketsAction(List<BucketEx> buckets,
                            Set<StorageUserCredential> credentials,
                            CommonActionRequest actionRequest,
                            AppEnv appEnv) {
        this(buckets, credentials, actionRequest, null, appEnv);
    }

    @Override
    public List<JobSyncEntityTag> run(int fromIndex, int toIndex) {
        logger.debug("Start syncing buckets from index {} to {} for user {} on tenant {} ...",
                fromIndex, toIndex, credential.getUserRole(), credential.getTenantId());
        // toIndex is inclusive and is clamped to the list size. For example, with 10 buckets, from
        // 5 and to 12, toIndexExcluded is min(10, 13) = 10, so buckets 5 to 9 are synced. A
        // fromIndex past the size makes subList throw.
        int toIndexExcluded = Math.min(buckets.size(), toIndex+1);
        // Collects the metrics of every bucket in the slice, keyed by metric name, before they are
        // turned into JobSyncEntityTag entries below.
        Map<String, String> bucketsJobMetricsMap = new ConcurrentHashMap<>();
        buckets.subList(fromIndex, toIndexExcluded).forEach(bucket -> getBucketObjects(bucketsJobMetricsMap, bucket));
        return bucketsJobMetricsMap.entrySet().stream()
                .map(e -> new JobSyncEntityTag(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
    }

    private void getBucketObjects(Map<String, String> bucketsJobMetricsMap, BucketEx bucket) {
        try {
            // isAddedBucket is true only when the bucket had no record and was just saved. Its
            // objects are synced in either case.
            boolean isAddedBucket = syncBucket(bucket);
            List<JobSyncEntityTag> objectsJobMetrics = syncObjectsByBatch(bucket.getName());
            JobSyncUtil.addBucketJobMetrics(bucketsJobMetricsMap, objectsJobMetrics,
                    isAddedBucket, ContextHolder.isStoreDBContext());
        } catch (Exception e) {
            // Catching here keeps one failing bucket from aborting the rest of the slice. The map
            // gets a status metric instead of object metrics.
            JobSyncUtil.setBucketJobStatusMetrics(bucketsJobMetricsMap, ContextHolder.isStoreDBContext());
            logFailedMsg(StringUtils.isNotBlank(trackingId), bucket.getName(), credential.getUserRole().getName(), credential.getTenantId(), e);
        }
    }

    private void logFailedMsg(boolean addTrackingId, String bucketName, String userRole, String tenantId, Exception e) {
        // With a tracking id, the failure is logged as an error through the localized message
        // bundle. Without one, it is only a warning.
        if (addTrackingId) {
            logger.error(MessageBundle.INSTANCE.get("ERROR_SYNC_BUCKET_WITH_TRACKING",
                    new Object[] {trackingId, bucketName, userRole, tenantId}),
                    e);
        } else {
            logger.warn(String.format("Failed to sync bucket %s for user %s on tenant %s",
                    bucketName, userRole, tenantId), e);
        }
    }

    private boolean syncBucket(BucketEx bucket) {

        // The record at the legacy path is always removed. With forceReplace, the record at the
        // current path is removed too, so the existence check below fails and the bucket is
        // rebuilt from storage.
        handler.deleteBucketByPath(bucket.getLegacyPath());
        if(forceReplace){
            if (logger.isDebugEnabled()) {
                logger.debug("Syncing buckets action with the forceReplace is on.");
            }
            handler.deleteBucketByPath(bucket.getPath());
        }
        if (!handler.bucketExistsByPath(bucket.getPath())) {
            String bucketName = bucket.getName();
            // The bucket head is read from storage with the current credential only to copy its
            // region onto the bucket being saved.
            BucketEx buckHead = s3Client.getBucket(bucketName, credential);
            bucket.setRegion(buckHead.getRegion());
            // Names carrying the reserved vApp prefix are stored as VAPP buckets, and all others
            // as NORMAL.
            bucket.setBucketType(ReservedPrefix.isReservedVApp(bucketName)? BucketType.VAPP: BucketType.NORMAL);
            bucket.setStorageUserId(credential.getPlatformUserId());
            handler.exchangeOwnershipWhenSync(credential.getTenantId(), bucket);
            bucket.getOwner().setDisplayName(UserHelper.extractFromBrackets(bucket.getOwner().getDisplayName()));
            // The object-lock lookup runs only when the current platform's capabilities do not
            // list s3_put_object_lock_configuration among their exclusions.
            if (!platformService.getPlatformsCaps().getMap().get(platformName).getExclusions()
                    .containsKey("s3_put_object_lock_configuration")) {
                syncBucketObjectLock(bucket);
            }
            saveBucketInfo(bucket, credential.getPlatformTenantId());
            if (logger.isDebugEnabled()) {
                logger.debug("Syncing buckets with the added bucket path {} ", bucket.getPath());
            }
            return true;
        }
        return false;
    }

    private void syncBucketObjectLock(BucketEx bucket) {
        // add object lock info
        GetObjectLockConfigurationRequest request = new GetObjectLockConfigurationRequest()
                .withBucketName(bucket.getName());
        GetObjectLockConfigurationResult result = null;
        try {
            // Any error reading the lock configuration is logged at debug and leaves both lock
            // flags unset. The bucket is still saved.
            result = s3Client.getAwsS3Client(credential).getObjectLockConfiguration(request);
        } catch (Exception e) {
            logger.debug("Failed to sync object lock for bucket: {}. Due to {}", bucket.getName(), e.getMessage());
            return;
        }
        // objectLock is set only when the enabled value equals the ENABLED string. The rule flag
        // is set only if a default retention rule is present as well.
        if (result != null && result.getObjectLockConfiguration() != null
                && ObjectLockEnabled.ENABLED.toString().equals(result.getObjectLockConfiguration().getObjectLockEnabled())) {
            bucket.setObjectLock(true);
            if (result.getObjectLockConfiguration().getRule() != null) {
                bucket.setObjectLockRuleSet(true);
            }
        }
    }

    private void saveBucketInfo(BucketEx bucket, String platformTenantId) {
        try {
            handler.saveBucketInfo(BucketConverter.toPO(bucket, platformTenantId));
        } catch (Exception e) {
            // When the save fails because a bucket with the same name exists on any platform, that
            // record is deleted by name and the save is retried once. A second failure propagates.
            // Otherwise the error is rethrown as IllegalStateException with the cause attached.
            if (handler.bucketExistsOnAnyPlatform(bucket.getName())) {
                logger.debug("Remove duplicated bucket from DB {} as it conflicts " +
                        "with current saving bucket", bucket.getName());
                handler.deleteBucketByName(bucket.getName());
                handler.saveBucketInfo(BucketConverter.toPO(bucket, platformTenantId));
            } else {
                throw new IllegalStateException("Failed to save bucket " + bucket.getPath(), e);
            }
            // Reached only after the retry succeeded, so the bucket is saved even though a warning
            // is logged.
            logger.warn("Failed to sync bucket {}", bucket.getPath());
        }
    }

}
