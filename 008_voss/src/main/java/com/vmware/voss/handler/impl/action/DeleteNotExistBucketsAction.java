/*
 * Removes the database rows of a bucket that is gone from storage: the bucket record, its objects,
 * the folders handed back by the object deletion and its multipart uploads. run heads the bucket
 * first and deletes nothing when the head succeeds; otherwise it deletes in that order and returns
 * the removed-object count as a one-element list. Failures are logged, with the tracking id when
 * one is set, and an empty list is returned. In every path the finally block records
 * removed-bucket and removed-object metrics, but only in a store-DB context.
 */
package com.vmware.voss.handler.impl.action;

import com.vmware.voss.client.S3Client;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.error.NoSuchResourceException;
import com.vmware.voss.handler.impl.CommonHandler;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.quartz.model.JobSyncEntityTag;
import com.vmware.voss.quartz.util.JobSyncUtil;
import com.vmware.voss.util.StorageClientHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class deletes a bucket and its associated objects, folders and multipart uploads from DB
 * when the bucket is not present on the storage any more.
 * If the bucket can still be headed on the storage, nothing is deleted.
 */
public class DeleteNotExistBucketsAction extends TenantAwareAction<Long> implements StorageCredentialAware {

    private static final Logger logger = LoggerFactory.getLogger(DeleteNotExistBucketsAction.class);

    private String bucketPath;
    private CommonHandler commonHandler;
    private String trackingId;
    private Map<String, String> bucketsJobMetricsMap;
    private S3Client s3Client;
    private StorageUserCredential credential;

    /**
     * This constructor leaves the client, tracking id and metrics map null, so the bucket is never
     * headed and its rows are deleted without a storage check.
     */
    public DeleteNotExistBucketsAction(final StorageUserCredential credential,
            final CommonHandler commonHandler,
            final String bucketPath) {
        super(credential == null ? null : credential.getTenant());
        this.setStorageUserCredential(credential);
        this.bucketPath = bucketPath;
        this.commonHandler = commonHandler;
    }

    /**
     * With both a client and a credential the bucket is headed before deletion; the tracking id
     * and map feed the error logging and metrics.
     */
    public DeleteNotExistBucketsAction(final S3Client s3Client, final StorageUserCredential credential,
            final CommonHandler commonHandler,
            final String bucketPath, final String trackingId,
            final Map<String, String> bucketsJobMetricsMap) {
        super(credential == null ? null : credential.getTenant());
        this.setStorageUserCredential(credential);
        this.s3Client = s3Client;
        this.bucketPath = bucketPath;
        this.commonHandler = commonHandler;
        this.trackingId = trackingId;
        this.bucketsJobMetricsMap = bucketsJobMetricsMap;
    }

    @Override
    public void setStorageUserCredential(StorageUserCredential credential) {
        this.credential = credential;
    }

    @Override
    protected List<Long> run(int from, int to) {
        long removedObjectsNum = 0;
        // Starts true. A bucket that still exists, or a failed deletion, sets it to false.
        boolean removedBucket = true;
        try {
            if (headBucketBeforeDeletion()) {
                // As bucket exist on s3, filter these buckets and return here.
                removedBucket = false;
                return Collections.emptyList();
            }
            // The bucket record goes first, so if a later step throws, removedBucket is reported
            // as false even though deleteBucketByPath has already run.
            deleteBucket();

            Set<String> folders = new HashSet<>();
            // The set starts empty and is handed to deleteObjects and then to deleteFolders, so
            // the folders removed are the ones gathered during object deletion.
            removedObjectsNum = commonHandler.deleteObjects(bucketPath, folders);
            commonHandler.deleteFolders(folders, this.credential);

            commonHandler.deleteMultiUpload(bucketPath);
            // This return still passes through the finally block, so metrics are filled on success
            // as well as on the early return and on failure.
            return Collections.singletonList(removedObjectsNum);
        } catch (Exception e) {
            removedBucket = false;
            // A null or blank tracking id, as from the three-argument constructor, gets the plain
            // message; otherwise the bucket job status metrics are set and a localized message
            // with the tracking id, path and tenant-admin role is logged.
            if (StringUtils.isNotBlank(trackingId)) {
                JobSyncUtil.setBucketJobStatusMetrics(this.bucketsJobMetricsMap, ContextHolder.isStoreDBContext());
                logger.error(MessageBundle.INSTANCE.get("ERROR_SYNC_BUCKET_WITH_TRACKING",
                        new Object[]{trackingId, bucketPath, TenantUser.Role.TENANT_ADMIN, ""}), e);
            } else {
                logger.error(String.format("Delete nonexistent bucket: %s data fail!", bucketPath), e);
            }
        } finally {
            fillMetrics(removedObjectsNum, removedBucket);
        }
        return Collections.emptyList();
    }

    private boolean headBucketBeforeDeletion() {
        if (s3Client != null && credential != null) {
            try {
                s3Client.headBucket(StorageClientHelper.getBucketName(bucketPath), credential);
            } catch (NoSuchResourceException e) {
                // Only a missing bucket (404) counts as gone; any other failure reaches run() as a
                // failed deletion and the bucket's rows stay.
                return false;
            }
            logger.debug("Headed bucket {} success before the deletion.", bucketPath);
            return true;
        }
        // Without an s3Client or a credential the bucket cannot be headed
        return false;
    }

    private void deleteBucket() {
        commonHandler.deleteBucketByPath(bucketPath);
        logger.debug("Delete nonexistent bucket: {}", bucketPath);
    }

    private void fillMetrics(final long removedObjectsNum, final boolean removedBucket) {
        if (!ContextHolder.isStoreDBContext()) {
            return;
        }

        List<JobSyncEntityTag> removedTags = populateJobSyncObjectsResult(removedObjectsNum, removedBucket);
        JobSyncUtil.addBucketJobMetrics(this.bucketsJobMetricsMap, removedTags);
    }

    /**
     * For example 42 objects removed along with the bucket give removedBuckets "1" and
     * removedObjects "42", while an exception before deleteObjects gives "0" and "0".
     */
    private static List<JobSyncEntityTag> populateJobSyncObjectsResult(final long removedObjectsNum,
            final boolean removedBucket) {
        final List<JobSyncEntityTag> jobSyncEntityTags = new ArrayList<>();
        jobSyncEntityTags.add(new JobSyncEntityTag("removedBuckets", removedBucket ? String.valueOf(1) : String.valueOf(0)));
        jobSyncEntityTags.add(new JobSyncEntityTag("removedObjects", String.valueOf(removedObjectsNum)));
        return jobSyncEntityTags;
    }
}
