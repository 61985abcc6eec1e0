/*
 * Builds new Task records for S3 bucket sync and multi-object delete, each with a random UUID id,
 * the bucket name as resource key, a fixed resource type, a localized description, NOT_STARTED
 * status and progress 0.
 */
package com.vmware.voss.handler.impl.task;

import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.Task;

import java.util.UUID;

public class S3TaskBuilder {

    public Task createSyncBucketTask(String bucketName) {
        Task t = new Task();
        t.setId(UUID.randomUUID().toString());
        t.setResourceKey(bucketName);
        t.setResourceType("s3_sync_bucket");
        t.setDescription(MessageBundle.INSTANCE.get("SYNC_BUCKET", new Object[]{bucketName}));
        t.setStatus(Task.TaskStatus.NOT_STARTED);
        t.setProgress(0);
        return t;
    }

    public Task createMultiDeleteObjectsTask(String bucketName, String prefix) {
        Task t = new Task();
        t.setId(UUID.randomUUID().toString());
        t.setResourceKey(bucketName);
        t.setResourceType("s3_delete_objects");
        // A null prefix reaches the message as an empty string.
        t.setDescription(MessageBundle.INSTANCE.get("MULTI_DELETE_OBJECTS",
                new Object[]{bucketName, prefix == null ? "" : prefix}));
        t.setStatus(Task.TaskStatus.NOT_STARTED);
        t.setProgress(0);
        return t;
    }

}
