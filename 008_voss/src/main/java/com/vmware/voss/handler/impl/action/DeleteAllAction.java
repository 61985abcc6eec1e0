/*
 * Runs a delete-all for the bucket and prefix in the options as a tracked task. run advances
 * progress, hands the options, handler, client and credential to MultiDeleteHelper.doDeleteAll
 * with a progress reporter bound to the same task, and completes the task when it returns. Any
 * exception is logged and fails the task instead of propagating.
 */
package com.vmware.voss.handler.impl.action;

import com.vmware.voss.client.S3Client;
import com.vmware.voss.client.impl.S3ClientImpl;
import com.vmware.voss.handler.impl.CommonHandler;
import com.vmware.voss.helper.MultiDeleteHelper;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.MultiObjectDeleteResult;
import com.vmware.voss.service.DeleteAllOptions;
import com.vmware.voss.service.TaskService;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action object to perform delete all objects in one bucket
 */
public class DeleteAllAction extends AbstractVCDTaskAction<MultiObjectDeleteResult> implements StorageCredentialAware {

    protected static final Logger logger = LoggerFactory.getLogger(DeleteAllAction.class);

    protected DeleteAllOptions deleteAllOptions;

    protected CommonHandler handler;

    protected S3Client s3Client;

    private StorageUserCredential credential;

    /**
     * Multiplier for the progress reporter's task update threshold
     */
    private static final long UPDATE_INTERVAL = 5;

    public DeleteAllAction(final DeleteAllOptions deleteAllOptions, StorageUserCredential credential,
            final CommonHandler handler, S3Client s3Client, final TaskService taskService, final Task task) {
        // A null credential yields a null tenant rather than failing construction.
        super(taskService, credential == null ? null : credential.getTenant(), task);
        setStorageUserCredential(credential);
        this.deleteAllOptions = deleteAllOptions;
        this.handler = handler;
        this.s3Client = s3Client;
    }

    @Override
    public void setStorageUserCredential(StorageUserCredential credential) {
        this.credential = credential;
    }

    @Override
    public List<MultiObjectDeleteResult> run(final int from, final int to) {
        MultiObjectDeleteResult multiObjectDeleteResult = new MultiObjectDeleteResult();
        try {
            incrementTaskProgress();
            // The reporter's threshold is UPDATE_INTERVAL times 1000000, so 5 * 1000000 = 5000000;
            // it receives the same task and service so it can update the task while deletion runs.
            multiObjectDeleteResult = MultiDeleteHelper.doDeleteAll(deleteAllOptions, handler, s3Client, credential,
                    new S3ClientImpl.ProgressReporter(this.taskService, this.task,
                            UPDATE_INTERVAL * 1000000L));
            completeTaskProgress();
        } catch (Exception e) {
            logger.error(String.format("Fail to delete all for %s with %s; they could be partially deleted",
                    deleteAllOptions.getBucketName(), deleteAllOptions.getPrefix()), e);
            failTask(e);
        }
        // On failure the list holds the empty result created at the start, since the assignment
        // from doDeleteAll never happened; the range arguments are not used.
        return Collections.singletonList(multiObjectDeleteResult);
    }

}
