/*
 * Updates the status of S3 credentials for every pose-as user of one tenant, as a single task
 * step. When accessible is false, the provider's credentials are switched off. On non-ECS
 * platforms they are deactivated; on ECS the active ones are deleted. When accessible is true,
 * immutable USER credentials are reactivated, but only on non-ECS platforms. run loops over the
 * users and calls invalidateCredentials. The task is marked complete only after every user is
 * handled. Any exception marks it failed instead.
 */
package com.vmware.voss.service.impl.task;

import com.vmware.voss.AppEnv;
import com.vmware.voss.PlatformType;
import com.vmware.voss.client.AdminClient;
import com.vmware.voss.handler.impl.action.AbstractVCDTaskAction;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.internal.StorageUser;
import com.vmware.voss.service.CredentialService;
import com.vmware.voss.service.TaskService;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide action to update credentials status for all pose-as users under this tenant
 * The credentials will be invalidated if accessible is set to false
 */
public class UpdateCredentialsAction extends AbstractVCDTaskAction<String> {
    private static final Logger logger = LoggerFactory.getLogger(UpdateCredentialsAction.class);
    private CredentialService credentialService;
    private AdminClient adminClient;
    private String userName;
    private Tenant tenant;
    private Boolean accessible;
    private AppEnv appEnv;
    /**
     * Every getCredentials call in run uses this offset and the limit below, so each lookup asks
     * for items from index 0 with a limit of 20.
     */
    private static final Long offset = 0L;
    private static final Long limit = 20L;

    public UpdateCredentialsAction(TaskService taskService, CredentialService credentialService,
                                   AdminClient adminClient, Task task, String userName,
                                   Tenant tenant, Boolean accessible, AppEnv appEnv) {
        // The tenant's id goes to the base task action, so a null tenant fails here before any
        // field is set.
        super(taskService, tenant.getId(), task);
        this.credentialService = credentialService;
        this.adminClient = adminClient;
        this.userName = userName;
        this.tenant = tenant;
        this.accessible = accessible;
        this.appEnv = appEnv;
    }

    /**
     * Runs the whole update in one pass and ignores fromIndex and toIndex. It always returns an
     * empty list; success and failure are reported through the task.
     */
    @Override
    public List<String> run(int fromIndex, int toIndex) {
        List<StorageUser> poseAsUsers;

        try {
            // Only users flagged as pose-as users are kept, so credentials of other users in the
            // tenant are never touched.
            poseAsUsers = adminClient.listUsers(tenant.getId(), false).stream()
                    .filter(StorageUser::isPoseAsUser)
                    .collect(Collectors.toList());

            for (StorageUser poseAsUser : poseAsUsers) {
                // accessible is unboxed here, so a null value throws NullPointerException, which
                // the catch below turns into a failed task.
                if (!accessible) {
                    // Every USER credential in the returned page is invalidated, with no owner
                    // filter.
                    List<S3Credential> credentialsCreatedByProvider = credentialService.getCredentials(
                            tenant.getId(), poseAsUser.getUserId(), S3Credential.S3CredentialType.USER,
                            offset, limit)
                            .getItems();

                    // Invalidate user credentials created by the provider
                    invalidateCredentials(tenant, poseAsUser.getUserId(), credentialsCreatedByProvider);

                    // APP credentials, unlike USER ones, are narrowed to those whose
                    // provider-owner flag is set before invalidation.
                    credentialsCreatedByProvider = credentialService.getCredentials(tenant.getId(), poseAsUser.getUserId(),
                            S3Credential.S3CredentialType.APP, offset, limit).getItems().stream()
                            .filter(S3Credential::isProviderOwner)
                            .collect(Collectors.toList());

                    // Invalidate APP credentials created by the provider
                    invalidateCredentials(tenant, poseAsUser.getUserId(), credentialsCreatedByProvider);
                } else {
                    // Reactivation targets only immutable USER credentials; APP credentials are
                    // left unchanged when access is restored.
                    List<S3Credential> immutableCredentials = credentialService.getCredentials(tenant.getId(),
                            poseAsUser.getUserId(), S3Credential.S3CredentialType.USER,
                            offset, limit).getItems().stream()
                            .filter(S3Credential::isImmutable)
                            .collect(Collectors.toList());

                    // Activate immutable credentials that created by the provider
                    if (appEnv.activePlatform() != PlatformType.ECS) {
                        // This loop runs only off ECS, so on ECS an accessible update changes
                        // nothing.
                        for (S3Credential s3Credential : immutableCredentials) {
                            credentialService.activateCredential(tenant.getId(), poseAsUser.getUserId(),
                                    s3Credential.getAccessKey());
                        }
                    }
                }
            }

            // Reached only after every pose-as user is processed. A failure part way leaves
            // earlier users already updated and marks the task failed instead.
            completeTaskProgress();
        } catch (Exception e) {
            logger.warn("Fail to update credentials for tenant {}", tenant.getId(), e);
            failTask(e);
        }

        return Collections.emptyList();
    }

    /**
     * Non-ECS platforms deactivate the whole list in one call. ECS deletes each key whose active
     * flag is set, by access key, and keeps inactive keys.
     */
    private void invalidateCredentials(Tenant tenant,
                                       String userId,
                                       List<S3Credential> s3Credentials) {
        if (appEnv.activePlatform() != PlatformType.ECS) {
            credentialService.deactivateAllCredential(tenant.getId(), userId, s3Credentials);
        } else {
            List<S3Credential> activeS3Credentials = s3Credentials.stream()
                    .filter(S3Credential::isActive)
                    .collect(Collectors.toList());

            // An empty active list is only logged at debug level; the loop below then does
            // nothing.
            if (activeS3Credentials.isEmpty()) {
                logger.debug("No active s3 keys are found for user {} | {}", userId, tenantId);
            }

            for (S3Credential s3Credential : activeS3Credentials) {
                String accessKey = s3Credential.getAccessKey();
                credentialService.removeCredential(tenant.getId(), userId, accessKey);
            }
        }
    }
}
