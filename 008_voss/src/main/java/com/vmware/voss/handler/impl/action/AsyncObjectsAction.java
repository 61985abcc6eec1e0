/*
 * Synchronises one bucket's database record and then its object listing, advancing progress on the
 * task it holds. run reads the stored record and the bucket from storage, saving a new record when
 * none exists; a 404 from storage for a recorded bucket instead removes the bucket and its objects
 * from the database and completes the task. Otherwise it advances progress again, sets the
 * context's skip-sync threshold and delegates the listing to the inherited run, completing the
 * task on success. Any other failure fails the task, and every path returns an empty list.
 */
package com.vmware.voss.handler.impl.action;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.converter.BucketConverter;
import com.vmware.voss.converter.S3EntityConverter;
import com.vmware.voss.data.model.BucketInfo;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.quartz.model.JobSyncEntityTag;
import com.vmware.voss.service.TaskService;
import com.vmware.voss.util.StorageClientHelper;

import java.util.Collections;
import java.util.List;

import org.springframework.http.HttpStatus;

public class AsyncObjectsAction extends SyncObjectsAction {

    public AsyncObjectsAction(final String bucket, final CommonActionRequest actionRequest,
            final TaskService taskService, final Task task) {
        super(bucket, actionRequest);
        // The task and service are assigned straight to the inherited fields, since the parent
        // constructor takes only the bucket name and request.
        this.task = task;
        this.taskService = taskService;
    }

    @Override
    public List<JobSyncEntityTag> run(final int fromIndex, final int toIndex) {
        BucketInfo bucketInfo = handler.getBucketInfoByName(bucket);
        try {
            BucketEx bucketData = s3Client.getBucket(bucket, credential);
            if (bucketInfo == null) {
                // bucket not recorded yet: save it with the path generated from the platform
                String path = StorageClientHelper.getBucketPath(platformName, bucket);
                bucketData.setPath(path);
                bucketData.setTenant(credential.getTenantId());
                bucketData.setOwner(S3EntityConverter.toOwner(credential.getUserId(), credential.getUsername()));
                bucketInfo = handler.saveBucketInfo(BucketConverter.toPO(bucketData, credential.getPlatformTenantId()));
            }
            incrementTaskProgress();
        } catch (AmazonS3Exception e) {
            // A 404 for a bucket with no stored record falls to the else branch and fails the
            // task, because there are no rows to clean up.
            if (bucketInfo != null && HttpStatus.NOT_FOUND.value() == e.getStatusCode()) {
                // Delete objects in bucket and the bucket if bucket is removed from the storage
                handler.cleanUpBucketAndAssociatedObjectByBucketName(bucket);
                // Mark the task as completed
                completeTaskProgress();
            } else {
                logger.error(String.format("Failed to sync bucket: %s", bucket), e);
                failTask(e);
            }
            return Collections.emptyList();
        } catch (Exception e) {
            logger.error(String.format("Failed to sync bucket: %s", bucket), e);
            failTask(e);
            return Collections.emptyList();
        }

        try {
            incrementTaskProgress();
            ContextHolder.setSkipSyncThreshold();
            // The list returned by the inherited run is discarded; only its side effects and
            // exceptions matter here.
            super.run(fromIndex, toIndex);
            completeTaskProgress();
        } catch (Exception e) {
            logger.error(String.format("Failed to list bucket objects: %s", bucket), e);
            failTask(e);
        }

        return Collections.emptyList();
    }

}
