/*
 * Runs a bucket sync for one user as a tracked task. It creates the task for the given tenant user
 * and loads a current key pair onto each supplied storage credential. It then refreshes the user's
 * stored S3 credentials, hands the sync to the object handler and marks the task completed. An
 * exception after task creation fails the task with its message instead of propagating, and run
 * ignores its index range and returns no tags. On ECS and AMAZON, secret keys are read from the
 * database, and a new key pair is created when none is active.
 */
package com.vmware.voss.handler.impl.action;

import com.vmware.voss.PlatformType;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.data.model.UserKeyInfo;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.handler.ObjectHandler;
import com.vmware.voss.handler.impl.task.TaskHelper;
import com.vmware.voss.model.CredentialRequest;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.internal.TaskUser;
import com.vmware.voss.quartz.model.JobSyncEntityTag;
import com.vmware.voss.service.CredentialService;
import com.vmware.voss.service.TaskService;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.BadCredentialsException;

public class SyncBucketsForUserAction extends SyncObjectsAction {

    private static final Logger logger = LoggerFactory.getLogger(SyncBucketsForUserAction.class);

    private ObjectHandler objectHandler;

    private CredentialService credentialService;

    private Task task;

    private TaskService taskService;

    private String tenantId;

    private String storageTenantId;

    private String username;

    private String userId;

    private List<StorageUserCredential> credentials;

    private String jobName;

    public SyncBucketsForUserAction(CommonActionRequest actionRequest, ObjectHandler objectHandler, CredentialService credentialService,
                                    Task task, TaskService taskService, String tenantId, String storageTenantId, String username, String userId,
                                    List<StorageUserCredential> credentials, String jobName) {
        super(null, actionRequest);
        this.objectHandler = objectHandler;
        this.credentialService = credentialService;
        this.task = task;
        this.taskService = taskService;
        this.tenantId = tenantId;
        this.storageTenantId = storageTenantId;
        this.username = username;
        this.userId = userId;
        this.credentials = credentials;
        this.jobName = jobName;
    }

    @Override
    public List<JobSyncEntityTag> run(int fromIndex, int toIndex) {
        TenantUser tenantUser = new TenantUser().withTenant(Tenant.fromId(tenantId));
        tenantUser.setName(username);
        tenantUser.setId(userId);
        TaskUser taskUser = new TaskUser(tenantUser);
        // The task is replaced by the created one so that later updates and failTask use its id.
        // This call sits outside the try, so a failure here propagates from run.
        this.task = taskService.createTask(this.task, taskUser, true);
        this.task.setTenant(tenantId);
        try {
            TaskHelper.incrementTaskProgress(taskService, this.task, false);
            credentials.forEach(c -> {
                // One TenantUser is reused for all credentials, with its storage user id reset
                // each time so each key lookup targets that credential's platform user.
                tenantUser.setStorageUserId(c.getPlatformUserId());
                S3Credential s3Credential = platformService.getOrCreateS3Credential(tenantUser.getTenant(), tenantUser);
                if (ContextHolder.getPlatformType().equals(PlatformType.ECS)
                        || ContextHolder.getPlatformType().equals(PlatformType.AMAZON)) {
                    fillSecretKey(tenantId, username, s3Credential);
                }
                // The credentials are updated in place, and this same list is what
                // syncBucketsForUser receives below.
                c.setAccessKey(s3Credential.getAccessKey());
                c.setSecretKey(s3Credential.getSecretKey());
            });

            // Stored user credentials are refreshed before the sync runs.
            credentialService.refreshS3CredentialsByType(tenantId, username, S3Credential.S3CredentialType.USER);

            // and then actually sync the buckets
            objectHandler.syncBucketsForUser(tenantId, storageTenantId,  username, userId, credentials, jobName);

            this.task.setProgress(100);
            this.task.setStatus(Task.TaskStatus.COMPLETED);
            this.task.setEndDate(new Date());
            this.task = taskService.updateTask(this.task);
        } catch (Exception e) {
            logger.error("Fail to sync buckets for user {} from storage tenant {} ...", username, storageTenantId, e);
            taskService.failTask(this.task.getId(), e.getMessage());
        }

        return Collections.emptyList();
    }

    private void fillSecretKey(String tenantId, String username, S3Credential s3Credential) {
        try {
            UserKeyInfo keyInfo = credentialService.getUserKeyInfo(s3Credential.getAccessKey());
            s3Credential.setSecretKey(keyInfo.getSecretKey());
        } catch (BadCredentialsException badCredentialsException) {
            logger.debug("No active access key is found for user: {} | {} in database. Create a new one.", username, s3Credential.getOwner());
            Tenant tenant = Tenant.fromId(storageTenantId);
            TenantUser tenantUser = TenantUser.fromTenantAndName(tenant, username).withStorageUserId(s3Credential.getOwner());
            List<S3Credential> s3Credentials = platformService.listUserS3Credentials(tenantUser, S3Credential.S3CredentialType.USER);
            if (CollectionUtils.isNotEmpty(s3Credentials) && s3Credentials.size() >= 2) {
                logger.debug("Delete user key pair with access key {} and create a new one.", s3Credential.getAccessKey());
                credentialService.removeCredential(tenantId, s3Credential.getOwner(),s3Credential.getAccessKey());
            }
            CredentialRequest credentialRequest = new CredentialRequest();
            credentialRequest.setStorageUserId(s3Credential.getOwner());
            S3Credential newS3Credential = credentialService.createCredential(tenantId, username, credentialRequest);
            s3Credential.setAccessKey(newS3Credential.getAccessKey());
            s3Credential.setSecretKey(newS3Credential.getSecretKey());
        }catch (Exception e) {
            throw new NotFoundException(e , "NO_ACTIVE_ACCESS_KEY", username);
        }
    }
}
