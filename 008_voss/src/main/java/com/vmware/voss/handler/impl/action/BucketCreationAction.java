/*
 * Records a newly created storage bucket in the database after confirming that storage can see it.
 * run first heads the bucket, retrying with a pause between attempts unless the bucket is already
 * flagged as created, then builds the record with a path derived from the platform name. A bucket
 * with no tenant is deleted from storage and reported as an error. A record already stored at that
 * path passes its object count and used bytes to the new one, and the saved path is subscribed to
 * the metrics job.
 */
package com.vmware.voss.handler.impl.action;

import com.vmware.voss.client.S3Client;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.converter.BucketConverter;
import com.vmware.voss.data.model.BucketInfo;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.OssException;
import com.vmware.voss.error.VossException;
import com.vmware.voss.handler.impl.CommonHandler;
import com.vmware.voss.job.BucketMetricsJob;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.util.AmazonUtil;
import com.vmware.voss.util.StorageClientHelper;

import java.util.Collections;
import java.util.List;

import org.hibernate.HibernateException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.transaction.annotation.Transactional;

public class BucketCreationAction extends TenantAwareAction<BucketEx> implements StorageCredentialAware {

    private static final Logger logger = LoggerFactory.getLogger(BucketCreationAction.class);

    /**
     * Wait between retries
     */
    private static final long SLEEP_TIME = 10;

    /**
     * Times of retries
     */
    private static final int RETRY_TIMES = 18;

    private String platformName;

    private BucketEx bucket;

    private BucketConverter bucketConverter;

    private BucketMetricsJob bucketMetricsJob;

    private S3Client s3Client;

    private CommonHandler handler;

    private StorageUserCredential credential;

    public BucketCreationAction(final BucketEx bucket, final CommonHandler commonHandler,
            final BucketConverter bucketConverter, final BucketMetricsJob bucketMetricsJob, S3Client s3Client,
            StorageUserCredential credential) {
        super(credential == null ? null : credential.getTenant());
        this.setStorageUserCredential(credential);
        // The platform name is read from the context of the thread that constructs the action, not
        // the one that later runs it.
        this.platformName = ContextHolder.getPlatformName();
        this.bucket = bucket;
        this.handler = commonHandler;
        this.bucketConverter = bucketConverter;
        this.bucketMetricsJob = bucketMetricsJob;
        this.s3Client = s3Client;
    }

    @Override
    public void setStorageUserCredential(StorageUserCredential credential) {
        this.credential = credential;
    }

    // Keep bucket creation and database updating in one transaction
    @Transactional
    @Override
    public List<BucketEx> run(final int from, final int to) {

        // Checking bucket existence in its conclusive API
        this.headBucketWithRetry();
        // Failures from heading the bucket are thrown before this try, so they never delete the
        // storage bucket; only a missing tenant or a HibernateException below removes it from
        // storage.
        try {
            String path = StorageClientHelper.getBucketPath(platformName, bucket.getName());
            bucket.setPath(path);
            if (bucket.getTenant() == null) {
                s3Client.deleteBucket(bucket.getName(), credential);
                throw new OssException(HttpStatus.INTERNAL_SERVER_ERROR, "PLATFORM_CREATE_BUCKET_ERROR",
                        new Object[]{bucket.getName()});
            }
            BucketInfo bucketInfo = BucketConverter.toPO(bucket, credential.getPlatformTenantId());

            // Carrying over the counters keeps the object count and used bytes of a bucket already
            // recorded at the same path instead of resetting them with the fresh record.
            if (this.handler.bucketExistsByPath(path)) {
                BucketInfo info = this.handler.getBucketInfoByPath(path);
                bucketInfo.setObjectCount(info.getObjectCount());
                bucketInfo.setUsedBytes(info.getUsedBytes());
            }
            bucketInfo = handler.saveBucketInfo(bucketInfo);
            bucketMetricsJob.subscribe(bucketInfo.getPath());
            // The result is the saved record converted back for the caller's tenant, wrapped as a
            // one-element list.
            return Collections.singletonList(bucketConverter.fromPO(bucketInfo, credential.getTenantId()));
        } catch (HibernateException he) {
            s3Client.deleteBucket(bucket.getName(), credential);
            throw new OssException(he, HttpStatus.INTERNAL_SERVER_ERROR, "PLATFORM_CREATE_BUCKET_ERROR",
                    new Object[]{bucket.getName()});
        }
    }

    /**
     * The attempt number is RETRY_TIMES minus leftTries plus one, so with 18 the first is attempt
     * 1; after the 18th failure leftTries reaches 0 and the last exception is wrapped in a
     * VossException without a final sleep, giving at most 17 pauses of SLEEP_TIME.
     */
    private void headBucketWithRetry() {
        if (bucket.isCreated()) {
            return;
        }
        int leftTries = RETRY_TIMES;
        while (leftTries > 0) {
            try {
                logger.debug("Start the {} attempt.", RETRY_TIMES - leftTries + 1);
                headBucket();
                return;
            } catch (Exception e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("The %s attempt failed.", RETRY_TIMES - leftTries + 1), e);
                }
                leftTries--;
                if (leftTries == 0) {
                    throw new VossException(e, ErrorCategory.INTERNAL_ERROR);
                }
                AmazonUtil.sleepToTakeEffect(SLEEP_TIME);
            }
        }
    }

    private void headBucket() {
        bucket.setRegion(s3Client.headBucket(bucket.getName(), credential));
        // Setting the created flag makes a later call to headBucketWithRetry on the same bucket
        // return at once.
        bucket.setCreated(true);
    }

}
