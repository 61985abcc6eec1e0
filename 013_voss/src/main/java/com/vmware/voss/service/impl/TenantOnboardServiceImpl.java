/*
 * Drives the lifecycle that links a tenant to a cloud storage account through one of four flows:
 * create, invite, share or reuse. It also handles cancelling, state syncing and listing candidate
 * accounts. Each start method validates the request, refuses a tenant that already has an active
 * timeline, and builds a StateTransfer of flow, action and old state. It then asks the flow's
 * strategy for the resulting state and persists it through the timeline service. Cancelling either
 * starts a background clean-up task or resets inline by cancelling an open invite, revoking a
 * shared link or fully resetting the account. Syncing reconciles the stored state with the remote
 * account and may initialise a newly ready account under its task record.
 */
package com.vmware.voss.service.impl;

import static com.vmware.voss.model.AccountAction.CANCEL_INVITE;
import static com.vmware.voss.model.AccountAction.CREATE_ACCOUNT;
import static com.vmware.voss.model.AccountAction.INVITE_ACCOUNT;
import static com.vmware.voss.model.AccountAction.RESET_ACCOUNT;
import static com.vmware.voss.model.AccountAction.REUSE_ACCOUNT;
import static com.vmware.voss.model.AccountAction.REVOKE_ACCOUNT;
import static com.vmware.voss.model.AccountAction.SHARE_ACCOUNT;
import static com.vmware.voss.model.AccountAction.SYNC_STATE;
import static com.vmware.voss.model.AccountFlow.CREATE;
import static com.vmware.voss.model.AccountFlow.INVITE;
import static com.vmware.voss.model.AccountFlow.REUSE;
import static com.vmware.voss.model.AccountFlow.SHARE;
import static com.vmware.voss.model.AccountState.DISABLED;
import static com.vmware.voss.model.AccountState.ENABLED;
import static com.vmware.voss.model.AccountState.PENDING_ACCEPT;
import static com.vmware.voss.model.AccountState.READY;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.organizations.model.Account;
import com.amazonaws.services.organizations.model.AccountStatus;
import com.amazonaws.services.organizations.model.HandshakeState;
import com.vmware.voss.client.AdminClient;
import com.vmware.voss.client.model.vcloud.OrgRecord;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.config.OssCaches;
import com.vmware.voss.converter.TaskConverter;
import com.vmware.voss.data.model.PlatformUserMapping;
import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.data.model.UserKeyInfo;
import com.vmware.voss.data.repository.PlatformUserMappingRepository;
import com.vmware.voss.data.repository.TaskInfoRepository;
import com.vmware.voss.data.repository.TenantInfoRepository;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.factory.AccountFlowStrategyFactory;
import com.vmware.voss.factory.BasicAccountFlowStrategy;
import com.vmware.voss.factory.RestTemplateFactory;
import com.vmware.voss.handler.BucketHandler;
import com.vmware.voss.handler.impl.CommonHandler;
import com.vmware.voss.handler.impl.InitAccountHelper;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.AccountAction;
import com.vmware.voss.model.AccountFlow;
import com.vmware.voss.model.AccountResponse;
import com.vmware.voss.model.AccountState;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.RemoteTenantInfo;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantOnboard;
import com.vmware.voss.model.TenantOnboardTimeline;
import com.vmware.voss.model.internal.StateTransfer;
import com.vmware.voss.model.internal.StorageTenant;
import com.vmware.voss.model.internal.StorageUser;
import com.vmware.voss.model.internal.TaskUser;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.service.BucketService;
import com.vmware.voss.service.CredentialService;
import com.vmware.voss.service.OnboardTimelineService;
import com.vmware.voss.service.TaskService;
import com.vmware.voss.service.TenantAliasService;
import com.vmware.voss.service.TenantHandler;
import com.vmware.voss.service.TenantOnboardService;
import com.vmware.voss.service.TenantService;
import com.vmware.voss.service.async.AsyncTasks;
import com.vmware.voss.service.impl.task.VCloudTaskBuilder;
import com.vmware.voss.util.AmazonUtil;
import com.vmware.voss.util.StringHelper;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service bean; vCloudAdminClient, appEnv, platformService, vCloudService,
 * userKeyInfoRepository, getToken and getCurrentUser are used below without being declared here,
 * so they come from VmServiceBase.
 */
@Service
public class TenantOnboardServiceImpl extends VmServiceBase implements TenantOnboardService {

    private static final Logger logger = LoggerFactory.getLogger(TenantOnboardServiceImpl.class);

    /**
     * Threshold for the non-READY branch of validateSharedByOtherTenants: one tenant other than
     * the caller already holding the account is enough to count as shared.
     */
    private static final int LAST_TENANT_NUM = 1;

    @Autowired
    private AdminClient adminClient;
    @Autowired
    private BucketService bucketService;
    @Autowired
    private PlatformUserMappingRepository mappingRepository;
    @Autowired
    private OnboardTimelineService timelineService;
    @Autowired
    private TenantAliasService aliasService;
    @Autowired
    private AccountFlowStrategyFactory strategyFactory;
    @Autowired
    private TenantHandler tenantHandler;
    @Autowired
    private BucketHandler bucketHandler;
    @Autowired
    private CommonHandler commonHandler;
    @Autowired
    private TaskService taskService;
    @Autowired
    private TaskInfoRepository taskInfoRepository;
    @Autowired
    private CredentialService credentialService;
    @Autowired
    private S3CredentialServiceHelper s3CredentialServiceHelper;
    @Autowired
    private TenantInfoRepository tenantInfoRepository;
    @Autowired
    private InitAccountHelper initAccountHelper;
    @Autowired
    private RestTemplateFactory templateFactory;
    @Autowired
    private TenantService tenantService;

    /**
     * Creates a new remote account from the request email and starts a CREATE timeline from
     * DISABLED; the value adminClient.createAccount returns is passed to the timeline service as
     * its account argument.
     */
    @Override
    public TenantOnboardTimeline createAccount(String tenantId, TenantOnboard request) {
        AmazonUtil.validateAccountEmail(request.getEmail());
        TenantInfo tenantInfo = tenantHandler.getAndValidateTenantInfo(tenantId, false);
        validateInactiveTimeline(tenantId);
        // Remote creation comes only after the email, tenant and active-timeline checks, so a
        // request rejected by any of them creates no account.
        String createAccountId = adminClient.createAccount(request.getEmail());
        StateTransfer transfer = new StateTransfer(CREATE, CREATE_ACCOUNT, DISABLED);
        BasicAccountFlowStrategy strategy = strategyFactory.strategyMapper(transfer.getFlow());
        // No remote account state is looked up for CREATE, and no handshake exists, so the
        // strategy gets null as its second argument.
        transfer.setNewState(strategy.getAccountNewState(transfer, null));
        return timelineService.createAndTransferTimeline(tenantInfo, createAccountId, request.getEmail(), transfer,
                false);
    }

    /**
     * Invites an existing external account: validates id, email and notes, reads its current
     * remote state through the INVITE strategy, sends the invitation, stores the state derived
     * from the returned handshake, and finally attaches an initialise-account task to the new
     * timeline.
     */
    @Override
    public TenantOnboardTimeline inviteAccount(String tenantId, TenantOnboard request) {
        String accountId = request.getAccountId();
        validateAccountId(accountId, INVITE);
        AmazonUtil.validateAccountEmail(request.getEmail());
        AmazonUtil.validateAccountNotesLength(request.getNotes());
        TenantInfo tenantInfo = tenantHandler.getAndValidateTenantInfo(tenantId, false);
        validateInactiveTimeline(tenantId);
        StateTransfer transfer = new StateTransfer(INVITE, INVITE_ACCOUNT, DISABLED);
        // Besides returning the strategy, this sets the transfer's new state to the remote current
        // state and copies remote email and name into the throwaway timeline; validateAccountInOrg
        // has already thrown if describeAccount returned an account for this id.
        BasicAccountFlowStrategy strategy = getAccountFlowStrategy(new TenantOnboardTimeline(tenantId, accountId),
                tenantInfo, transfer);
        // The handshake string returned by the invitation is what getAccountNewState uses, so the
        // invite must be sent before the new state is computed.
        String handshake = adminClient.inviteAccount(accountId, request.getNotes());
        transfer.setNewState(strategy.getAccountNewState(transfer, handshake));
        TenantOnboardTimeline timeline = timelineService.createAndTransferTimeline(tenantInfo, accountId,
                request.getEmail(), transfer, false);
        // createTaskFromDB records the initialise task's id on the timeline, saves it and returns
        // the saved timeline to the caller.
        return createTaskFromDB(accountId, timeline);
    }

    /**
     * Links the tenant to an account that may already be linked elsewhere; the email stored on the
     * new timeline is the one getAccountFlowStrategy copied from the remote account into the
     * throwaway timeline, not one from the request.
     */
    @Override
    public TenantOnboardTimeline shareAccount(String tenantId, TenantOnboard request) {
        String accountId = request.getAccountId();
        validateAccountId(accountId, SHARE);
        TenantInfo tenantInfo = tenantHandler.getAndValidateTenantInfo(tenantId, false);
        validateInactiveTimeline(tenantId);
        StateTransfer transfer = new StateTransfer(SHARE, SHARE_ACCOUNT, DISABLED);
        TenantOnboardTimeline timeline = new TenantOnboardTimeline(tenantId, accountId);
        BasicAccountFlowStrategy strategy = getAccountFlowStrategy(timeline, tenantInfo, transfer);
        transfer.setNewState(strategy.getAccountNewState(transfer, null));
        return timelineService.createAndTransferTimeline(tenantInfo, accountId, timeline.getAccountEmail(), transfer,
                false);
    }

    /**
     * Reuses an existing account: after validation and the remote state lookup it creates or
     * updates the storage tenant keyed by the account id and named after this tenant, then stores
     * the timeline with the request's cleanBeforeReady flag.
     */
    @Override
    public TenantOnboardTimeline reuseAccount(String tenantId, TenantOnboard request) {
        String accountId = request.getAccountId();
        validateAccountId(accountId, REUSE);
        TenantInfo tenantInfo = tenantHandler.getAndValidateTenantInfo(tenantId, false);
        validateInactiveTimeline(tenantId);
        StateTransfer transfer = new StateTransfer(REUSE, REUSE_ACCOUNT, DISABLED);
        TenantOnboardTimeline timeline = new TenantOnboardTimeline(tenantId, accountId);
        BasicAccountFlowStrategy strategy = getAccountFlowStrategy(timeline, tenantInfo, transfer);
        // Runs before the timeline is written, so the storage tenant already exists when the REUSE
        // timeline is created.
        adminClient.createOrUpdateTenant(StorageTenant.fromIdAndName(accountId, tenantInfo.getName()),
                true);
        transfer.setNewState(strategy.getAccountNewState(transfer, null));
        return timelineService.createAndTransferTimeline(tenantInfo, accountId, timeline.getAccountEmail(), transfer,
                request.isCleanBeforeReady());
    }

    /**
     * Shared pre-checks for invite, share and reuse: the id must be non-blank and not the
     * organization's primary account; the two further checks only act for INVITE.
     */
    private void validateAccountId(String accountId, AccountFlow flow) {
        AmazonUtil.validateAccountIdNotBlank(accountId);
        // The primary account can never be onboarded by any flow that calls this check.
        if (accountId.equals(adminClient.getPrimaryAccountId())) {
            throw new ForbiddenException("FORBIDDEN_DUE_TO_ACCOUNT_IS_PRIMARY", accountId);
        }
        validateAccountIsAssociated(accountId, flow);
        validateAccountInOrg(accountId, flow);
    }

    /**
     * For INVITE, an active timeline on this account held by any tenant blocks the invite; share
     * and reuse pass through here, so linking an account already in use is left to them.
     */
    private void validateAccountIsAssociated(String accountId, AccountFlow flow) {
        // an invited account must not be used by any active timeline yet
        if (INVITE == flow && CollectionUtils.isNotEmpty(timelineService.listActiveTimelineByAccountId(accountId))) {
            throw new ForbiddenException("FORBIDDEN_DUE_TO_ACCOUNT_ASSOCIATED", accountId);
        }
    }

    /**
     * For INVITE, a non-null describeAccount result means the account is already a member, and the
     * invite is refused.
     */
    private void validateAccountInOrg(String accountId, AccountFlow flow) {
        // Validate the account is not in the organization.
        if (INVITE == flow && adminClient.describeAccount(accountId) != null) {
            throw new ForbiddenException("FORBIDDEN_DUE_TO_ACCOUNT_ALREADY_IN_ORG", accountId);
        }
    }

    /**
     * A tenant may hold only one active timeline; a missing or inactive one lets a new flow start.
     */
    private void validateInactiveTimeline(String tenantId) {
        TenantOnboardTimeline timeline = timelineService.getTimeline(tenantId);
        if (timeline != null && timeline.isActive()) {
            throw new ForbiddenException("ONBOARD_TIMELINE_ALREADY_EXISTS", tenantId);
        }
    }

    /**
     * Cancels the tenant's active timeline, throwing NotFoundException when there is none. With
     * cleanBeforeReady true the account is checked and cleaned by a background task; otherwise
     * resetFlow runs on the caller's thread.
     */
    @Override
    public void cancelFlow(String tenantId, boolean cleanBeforeReady) {
        TenantInfo tenantInfo = tenantHandler.getAndValidateTenantInfo(tenantId, false);
        TenantOnboardTimeline timeline = getAndValidateActiveTimeline(tenantId);
        if (Boolean.TRUE.equals(cleanBeforeReady)) {
            validateAccountState(tenantId, timeline);
            asyncResetFlow(tenantInfo, timeline);
        } else {
            resetFlow(tenantInfo, timeline);
        }
    }

    /**
     * Guards the background clean-up: an invited account still in PENDING_ACCEPT cannot be
     * cleaned, and neither can one that other tenants share according to the remote check.
     */
    private void validateAccountState(String tenantId, TenantOnboardTimeline timeline) {
        if (timeline.getAccountFlow() == INVITE && timeline.getAccountStatus() == PENDING_ACCEPT) {
            throw new ForbiddenException("AWS_FOREIGN_ACCOUNT_CANNOT_CLEAN_UP", timeline.getAccountId());
        }

        // mark the account as resetting, then make sure no other tenant shares it
        vCloudAdminClient.postResettingMetadata(
                ContextHolder.getPlatformName(), tenantId, timeline.getAccountId());
        // The resetting metadata is posted before this check and deleted again when the account
        // turns out to be shared, so a rejected request does not leave the tenant marked as
        // resetting.
        boolean shared = validateSharedByOtherTenants(timeline.getAccountId(), tenantId, timeline.getAccountStatus(), true);
        if(shared){
            vCloudAdminClient.deleteResettingMetadata(timeline.getTenantId());
            throw new ForbiddenException("AWS_SHARED_ACCOUNT_CANNOT_CLEAN_UP", timeline.getAccountId());
        }
    }

    /**
     * Replaces the timeline's task with a clean-up task, marks the timeline PURGING with
     * cleanBeforeReady set and saves it before the background action starts; the action receives
     * this service, the task and the timeline.
     */
    private void asyncResetFlow(TenantInfo tenantInfo, TenantOnboardTimeline timeline) {
        TaskUser taskUser = populateTaskUser(tenantInfo.getId());
        // Deleting the previous task before creating the new one leaves only the clean-up task
        // tied to the timeline.
        taskService.deleteTask(timeline.getTaskId());
        Task task = new VCloudTaskBuilder().createCleanUpAccountTask(timeline.getAccountId(), tenantInfo.getId());
        task = taskService.createTask(task, taskUser);
        timeline.setTaskId(task.getId());
        timeline.setCleanBeforeReady(true);
        // PURGING makes validatePurgingState short-circuit syncAccountState and makes
        // getGlobalResettingAlias exclude this account from sharable accounts while the clean-up
        // runs.
        timeline.setAccountHealth(TenantOnboardTimeline.AccountHealth.PURGING);
        timelineService.updateTimeline(timeline);
        AsyncTasks.run(new AsyncTasks.AsyncTask(
                new CleanUpBeforeResetAction(tenantInfo, initAccountHelper, taskService, task, this, timeline)));
    }

    /**
     * Builds the task owner from the current user and scopes it to the given tenant; used for both
     * clean-up and initialise tasks.
     */
    private TaskUser populateTaskUser(String tenantId) {
        TaskUser taskUser = new TaskUser(getCurrentUser());
        taskUser.setTenantId(tenantId);

        return taskUser;
    }

    /**
     * Picks the clean-up for an active timeline: an invite still PENDING_ACCEPT is cancelled, an
     * account the remote check finds shared only has this tenant's link revoked, and any other
     * account is fully reset. The finally block runs releasePurgingState even when the chosen step
     * throws, so a failed clean-up still drops the PURGING health and the resetting metadata.
     */
    public void resetFlow(TenantInfo tenantInfo, TenantOnboardTimeline timeline) {
        try {
            if (timeline.getAccountFlow() == INVITE && timeline.getAccountStatus() == PENDING_ACCEPT) {
                cancelInvite(tenantInfo, timeline);
            } else if (validateSharedByOtherTenants(timeline.getAccountId(),
                    tenantInfo.getId(), timeline.getAccountStatus(), true)) {
                revokeAccount(tenantInfo, timeline);
            } else {
                resetAccount(tenantInfo, timeline);
            }
        } finally {
            releasePurgingState(timeline);
        }
    }

    /**
     * ensure the account health is not PURGING
     *
     */
    public void releasePurgingState(TenantOnboardTimeline timeline) {
        // Only a PURGING timeline is written back; the resetting metadata delete runs in every
        // case, even when nothing was marked.
        if (TenantOnboardTimeline.AccountHealth.PURGING == timeline.getAccountHealth()) {
            timeline.setAccountHealth(TenantOnboardTimeline.AccountHealth.NORMAL);
            timelineService.updateTimeline(timeline);
        }
        vCloudAdminClient.deleteResettingMetadata(timeline.getTenantId());
    }

    /**
     * Validate that the root storage tenant is also associated with other alias tenants
     **/
    private synchronized boolean validateSharedByOtherTenants(String accountId, String tenantId,
                                                              AccountState accountState, boolean validateRemote) {
        // Gathers the tenants linked to the account, either remotely through listSharedTenants or
        // locally through alias mappings, then decides by state below; the method is synchronized
        // on this service instance.
        Set<String> tenantIds;
        if (validateRemote) {
            // A single page from offset 0 with limit Integer.MAX_VALUE requests every shared
            // tenant at once.
            Page<RemoteTenantInfo> remoteTenants = tenantService.listSharedTenants(accountId, true,
                    new PageOptions(0L, (long) Integer.MAX_VALUE));
            // No remote sharers means not shared, whatever the account state.
            if (remoteTenants == null || CollectionUtils.isEmpty(remoteTenants.getItems())) {
                return false;
            }
            tenantIds = remoteTenants.getItems().stream().map(RemoteTenantInfo::getId)
                    .collect(Collectors.toSet());
        } else {
            // Local path, taken by revokeAccount: the tenant ids mapped to this account as an
            // alias.
            tenantIds = aliasService.getTenantIdsByAlias(accountId);
        }
        // For READY the caller must be linked along with at least one other tenant: {t1,t2} with
        // caller t1 gives true, {t1} gives false. Otherwise the caller must not be linked while at
        // least LAST_TENANT_NUM tenants are: {t2} with caller t1 gives true, {t1,t2} gives false.
        return READY == accountState ?
                tenantIds.contains(tenantId) && tenantIds.size() > 1 :
                !tenantIds.contains(tenantId) && tenantIds.size() >= LAST_TENANT_NUM;
    }

    /**
     * Fully resets the account after validation. For an invited account it clears user credentials
     * and tries to remove it from the organization, with the invite OU as parent. When removal is
     * not attempted, returns false or throws, it clears credentials and resets the account on the
     * platform instead. The finally block then deletes the storage tenant, admin-user records and
     * onboarding data. Returns true unless an exception escapes.
     */
    private boolean resetAccount(TenantInfo tenantInfo, TenantOnboardTimeline timeline) {
        // Dropping the tenant's cached account id up front means it is gone even if validation
        // below throws.
        OssCaches.getInstance().removeAmazonAccountIdCache(tenantInfo.getId());
        StateTransfer transfer = new StateTransfer(timeline.getAccountFlow(), RESET_ACCOUNT, timeline.getAccountStatus());
        validateIsAbnormal(tenantInfo, timeline, transfer);
        // AccountAction checks RESET_ACCOUNT against the current state, the abnormal-health flag
        // and whether a purge task has finished.
        AccountAction.validateAllowedAction(transfer,
                AmazonUtil.validateAccountAbnormal(timeline.getAccountHealth()),
                isCompletedPurging(timeline.getTaskId()));
        String accountId = timeline.getAccountId();
        // parentId stays null for non-invite flows, so the platform reset below receives a null
        // parent for them.
        String parentId = null;
        boolean removeAcccountSuccess = false;
        try {
            if (AccountFlow.INVITE == timeline.getAccountFlow()) {
                cleanUpCredentials(accountId, true);
                parentId = appEnv.getOuIdForInviteAccounts();
                removeAcccountSuccess = adminClient.removeAccount(accountId);
            }
        } catch (AmazonServiceException e) {
            // The service error is rethrown with its error code, but the finally block still runs
            // the platform reset and DB clean-up before the exception leaves the method.
            throw new ForbiddenException(e, "ERROR_REMOVE_ACCOUNTS_FROM_ORGANIZATION", accountId, e.getErrorCode());
        } finally {
            // when the account was not removed from the organization, reset it on the platform instead
            if (!removeAcccountSuccess) {
                // For INVITE this repeats the credential clean-up, reached when removal returned
                // false or threw.
                cleanUpCredentials(accountId, true);
                adminClient.resetAccount(accountId, parentId);
            }
            // These steps run whether removal succeeded, failed or threw; the onboarding data is
            // cleaned with S3 clean-up turned on.
            adminClient.deleteTenant(accountId);
            cleanAdminUsersFromDB(accountId);
            cleanOnboardInfoFromDB(tenantInfo, timeline, true);
        }
        return true;
    }

    /**
     * Deletes stored USER-type S3 credentials for the account on the current platform. With
     * cleanUpPlatform true it first asks the platform to clean the credentials of every user whose
     * id is a UUID. A ForbiddenException from that part is only logged and the local deletion
     * still runs; other exceptions propagate.
     */
    private void cleanUpCredentials(String accountId, boolean cleanUpPlatform) {
        if (cleanUpPlatform) {
            try {
                List<StorageUser> users = adminClient.listUsers(accountId, false);
                // clean up the credentials of the users whose ids are UUIDs
                users.stream()
                     .filter(u -> StringHelper.isUUID(u.getUserId()))
                     .forEach(u -> adminClient.cleanUpUserCredentials(accountId, u.getUserId()));
            } catch (ForbiddenException e) {
                logger.warn("Fail to clean up the credentials for the account {} on the platform.", accountId, e);
            }
        }
        s3CredentialServiceHelper.deleteByStorageTenantIdAndPlatformAndType(accountId,
                ContextHolder.getPlatformName(), S3Credential.S3CredentialType.USER);
    }

    /**
     * Adds abnormal info from the timeline's task; skipped when a health message is already set or
     * there is no task id, and only a FAILED task contributes its reason.
     */
    private void validateAbnormalByTask(TenantOnboardTimeline timeline) {
        if (StringUtils.isNotBlank(timeline.getHealthMessage()) || StringUtils.isBlank(timeline.getTaskId())) {
            return;
        }
        // The task is read straight from the repository; a missing record yields null and nothing
        // is added.
        Task activeTask = taskInfoRepository.findById(timeline.getTaskId()).map(TaskConverter::fromPO).orElse(null);

        if (activeTask != null && Task.TaskStatus.FAILED == activeTask.getStatus()) {
            timeline.addAbnormalInfo(activeTask.getReason(), timeline.getAccountStatus());
        }
    }

    /**
     * Clears the admin-username cache, then, for each platform mapping whose user name contains
     * the account's admin prefix, removes that user's stored credentials before deleting the
     * mapping itself.
     */
    private void cleanAdminUsersFromDB(String accountId) {
        OssCaches.getInstance().removeAmazonAdminUsernameCache(accountId);

        // delete the admin users of the account in platform mapping table
        List<PlatformUserMapping> adminUsers = mappingRepository
                .findAllByPlatformAndUserNameContaining(ContextHolder.getPlatformName(),
                        AmazonUtil.getAdminUserNamePrefixByAccountId(accountId));
        if (CollectionUtils.isNotEmpty(adminUsers)) {
            adminUsers.forEach(adminUser -> {
                cleanAdminUserCredentialFromDB(adminUser, accountId);
                mappingRepository.delete(adminUser);
            });
        }
    }

    /**
     * Only immutable, not-deleted USER keys owned by this admin user for this account and platform
     * are removed; for each key the key-info cache, the user-credential cache and the stored
     * credential are cleared by access key.
     */
    private void cleanAdminUserCredentialFromDB(PlatformUserMapping adminUser, String accountId) {
        List<UserKeyInfo> userKeyInfoList = userKeyInfoRepository
                .findByOwnerAndStorageTenantIdAndTypeAndPlatformAndImmutableTrueAndDeletedFalse(
                adminUser.getUserName(), accountId, S3Credential.S3CredentialType.USER, ContextHolder.getPlatformName());
        if (CollectionUtils.isEmpty(userKeyInfoList)) {
            return;
        }
        userKeyInfoList.forEach(key -> {
            String accessKey = key.getId();
            OssCaches.getInstance().removeKeyInfo(accessKey);
            OssCaches.getInstance().removeAmazonUserCredential(adminUser.getUserName(), accountId, accessKey);
            s3CredentialServiceHelper.removeByAccessKey(accessKey);
        });
    }

    /**
     * Revoke the account link of the tenant; the credentials are only cleaned up
     * when no other tenant shares the account
     **/
    private boolean revokeAccount(TenantInfo tenantInfo, TenantOnboardTimeline timeline) {
        // As in resetAccount, the tenant's cached account id is dropped before any validation.
        OssCaches.getInstance().removeAmazonAccountIdCache(tenantInfo.getId());
        StateTransfer transfer = new StateTransfer(timeline.getAccountFlow(), REVOKE_ACCOUNT,
                timeline.getAccountStatus());
        validateIsAbnormal(tenantInfo, timeline, transfer);
        // Passes false for the purge argument where resetAccount passes isCompletedPurging.
        AccountAction.validateAllowedAction(transfer,
                AmazonUtil.validateAccountAbnormal(timeline.getAccountHealth()),
                false);
        boolean isCleanUpS3 = false;
        String accountId = timeline.getAccountId();
        // When the account is not shared by other tenants, stored credentials and admin users are cleaned.
        if (!validateSharedByOtherTenants(accountId, tenantInfo.getId(), timeline.getAccountStatus(), false)) {
            // With false the platform-side credential clean-up is skipped; only stored credential
            // records are deleted.
            cleanUpCredentials(accountId, false);
            cleanAdminUsersFromDB(accountId);
            // Tells cleanOnboardInfoFromDB to clean S3 resources as well; a still-shared account
            // keeps them.
            isCleanUpS3 = true;
        }
        return cleanOnboardInfoFromDB(tenantInfo, timeline, isCleanUpS3);
    }

    /**
     * Acts only when AmazonUtil deems the flow and status abnormal: it refreshes the transfer's
     * state from the remote account and adds the task's failure reason; the strategy returned by
     * getAccountFlowStrategy is discarded, only its side effects on transfer and timeline matter.
     */
    private void validateIsAbnormal(TenantInfo tenantInfo, TenantOnboardTimeline timeline, StateTransfer transfer) {
        if (AmazonUtil.validateAbnormalState(timeline.getAccountFlow(), timeline.getAccountStatus())) {
            getAccountFlowStrategy(timeline, tenantInfo, transfer);
            validateAbnormalByTask(timeline);
        }
    }

    /**
     * Common tail of reset and revoke: removes the tenant's alias mapping, cleans tenant resources
     * in the DB, deletes the timeline's task and deactivates the timeline. The tenant info
     * returned by commonHandler replaces the argument, so setTimelineInactive receives that copy.
     */
    private boolean cleanOnboardInfoFromDB(TenantInfo tenantInfo, TenantOnboardTimeline timeline, boolean isCleanUpS3) {
        aliasService.deleteAliasMapping(tenantInfo.getId());
        tenantInfo = commonHandler.cleanUpResourceFromDBTenant(timeline.getAccountId(), tenantInfo.getId(),
                isCleanUpS3);
        taskService.deleteTask(timeline.getTaskId());
        return timelineService.setTimelineInactive(timeline, tenantInfo);
    }

    /**
     * Cancels a pending invitation based on the live handshake state. OPEN is cancelled, and the
     * state from the cancel reply is used. ACCEPTED with the account already in the organization
     * is rejected. Any other state, or ACCEPTED with no account found, is used as read. The
     * strategy then derives the new state from that handshake, and the timeline is made inactive.
     */
    private boolean cancelInvite(TenantInfo tenantInfo, TenantOnboardTimeline timeline) {
        OssCaches.getInstance().removeAmazonAccountIdCache(tenantInfo.getId());
        StateTransfer transfer = new StateTransfer(timeline.getAccountFlow(), CANCEL_INVITE, timeline.getAccountStatus());
        BasicAccountFlowStrategy strategy = getStrategyAndValidateActions(timeline, tenantInfo, transfer);

        // The handshake is read from the remote side before any change, so the decision follows
        // its current state rather than the stored timeline status.
        String handshake = adminClient.getHandshake(timeline.getAccountId()).getState();
        if (HandshakeState.OPEN.name().equals(handshake)) {
            handshake = adminClient.cancelInvite(timeline.getAccountId());
        } else if (HandshakeState.ACCEPTED.name().equals(handshake)) {
            Account account = adminClient.describeAccount(timeline.getAccountId());
            if (account != null) {
                // the invitation was accepted and the account is already in the organization
                throw new ForbiddenException("ERROR_CANCEL_HANDSHAKE", timeline.getAccountId(),
                        "InvalidHandshakeTransitionException");
            }
        }
        transfer.setNewState(strategy.getAccountNewState(transfer, handshake));
        return timelineService.setTimelineInactive(timeline, tenantInfo);
    }

    /**
     * Checks the action is allowed before any remote lookup, then refreshes the transfer's state
     * from the remote account; used by cancelInvite and syncAccountState.
     */
    private BasicAccountFlowStrategy getStrategyAndValidateActions(TenantOnboardTimeline timeline,
                                                                   TenantInfo tenantInfo, StateTransfer transfer) {
        AccountAction.validateAllowedAction(transfer,
                AmazonUtil.validateAccountAbnormal(timeline.getAccountHealth()),
                isCompletedPurging(timeline.getTaskId()));
        return getAccountFlowStrategy(timeline, tenantInfo, transfer);
    }

    /**
     * Picks the strategy for the transfer's flow and fills in the live picture. The remote account
     * is looked up by account id when one is set, else by create-account request id, else left
     * null. The strategy's current-state result is written into the transfer's new state, remote
     * email and name are copied into the timeline, and the tenant's enabled flag is mirrored onto
     * it.
     */
    private BasicAccountFlowStrategy getAccountFlowStrategy(TenantOnboardTimeline timeline,
                                                            TenantInfo tenantInfo, StateTransfer transfer) {
        BasicAccountFlowStrategy strategy = strategyFactory.strategyMapper(transfer.getFlow());
        Account account = null;
        if (StringUtils.isNotBlank(timeline.getAccountId())) {
            account = adminClient.describeAccount(timeline.getAccountId());
        } else if (StringUtils.isBlank(timeline.getAccountId())
        && StringUtils.isNotBlank(timeline.getCreateAccountRequestId())) {
            account = adminClient.getAccountByRequestId(timeline.getCreateAccountRequestId());
        }
        transfer.setNewState(strategy.getAccountCurrentState(timeline, tenantInfo, account, transfer));
        populateAccountInfo(account, timeline);
        timeline.setTenantEnabled(tenantInfo.isEnabled());
        return strategy;
    }

    /**
     * No remote account means no change; otherwise a blank or differing stored email is replaced
     * by the remote one, while the name is filled only when blank.
     */
    private void populateAccountInfo(Account account, TenantOnboardTimeline timeline) {
        if (account == null) {
            return;
        }
        if (StringUtils.isBlank(timeline.getAccountEmail()) ||
                !account.getEmail().equals(timeline.getAccountEmail())) {
            timeline.setAccountEmail(account.getEmail());
        }
        if (StringUtils.isBlank(timeline.getAccountName())) {
            timeline.setAccountName(account.getName());
        }
    }

    /**
     * Reconciles the tenant's timeline with the remote account. A missing or inactive timeline
     * yields a fresh DISABLED timeline built here without being saved, and a purging or
     * purge-failed timeline is returned as is. Otherwise the transfer's new state comes from the
     * remote side, and the timeline is transferred only when initAccount returns true, so a
     * stalled initialisation leaves the stored state unchanged.
     */
    @Override
    public TenantOnboardTimeline syncAccountState(String tenantId) {
        TenantInfo tenantInfo = tenantHandler.getAndValidateTenantInfo(tenantId, null);

        TenantOnboardTimeline timeline = timelineService.getTimeline(tenantId);
        if (timeline == null || !timeline.isActive()) {
            return new TenantOnboardTimeline(tenantId, DISABLED);
        }
        if(validatePurgingState(timeline)){
            return timeline;
        }
        StateTransfer transfer = new StateTransfer(timeline.getAccountFlow(), SYNC_STATE, timeline.getAccountStatus());
        //1. Get the real state from remote and compare with the old state from DB.
        getStrategyAndValidateActions(timeline, tenantInfo, transfer);
        //2. Initialize the blank account if accountStatus has been set to READY.
        return initAccount(tenantInfo, timeline, transfer) ?
                timelineService.transferTimeline(timeline, transfer) : timeline;
    }

    /**
     * Returns true to stop the sync while the timeline is PURGING, or when its task is a
     * PURGE_ACCOUNT task that FAILED, in which case the failure reason is added as abnormal info
     * first.
     */
    private boolean validatePurgingState(TenantOnboardTimeline timeline) {
        if (timeline.getAccountHealth() == TenantOnboardTimeline.AccountHealth.PURGING) {
            return true;
        }
        Task task = taskService.getTask(timeline.getTaskId());
        if (task != null && Task.TaskStatus.FAILED == task.getStatus()
                && "PURGE_ACCOUNT".equals(task.getResourceType())) {
            // a failed purge task marks the timeline abnormal
            timeline.addAbnormalInfo(task.getReason(), timeline.getAccountStatus());
            return true;
        }
        return false;
    }

    /**
     * Moves the timeline to ENABLED through a SYNC_STATE transfer without consulting the strategy
     * or the remote account, and marks the tenant enabled.
     */
    @Override
    public TenantOnboardTimeline transferTimelineToEnabled(TenantOnboardTimeline timeline) {
        StateTransfer transfer = new StateTransfer(timeline.getAccountFlow(), SYNC_STATE, timeline.getAccountStatus());
        transfer.setNewState(ENABLED);
        timeline.setTenantEnabled(true);
        return timelineService.transferTimeline(timeline, transfer);
    }

    /**
     * Decides whether syncAccountState should persist the transfer, and runs initialisation on
     * demand. Returns true without work when health is not NORMAL or the transfer is not moving to
     * READY; a COMPLETED task flags first-time ready and returns true. A missing task is recreated
     * and a FAILED task marks the timeline abnormal, both returning false, as does any other
     * status. A NOT_STARTED task awaiting authorization is initialised here. Synchronized on this
     * service instance.
     */
    private synchronized  boolean initAccount(TenantInfo tenantInfo, TenantOnboardTimeline timeline,
                                              StateTransfer transfer) {
        // Validate no abnormal health and check accountStatus.
        if (TenantOnboardTimeline.AccountHealth.NORMAL != timeline.getAccountHealth()
                || !AmazonUtil.validateSetAccountToReady(transfer)) {
            return true;
        }
        String tenantId = tenantInfo.getId();
        // Throws NotFoundException when no storage tenant is mapped, before any task is looked at.
        String accountId = getStorageTenantIdOrThrow(tenantId);
        // Validate existence of task
        Task activeTask = taskService.getTask(timeline.getTaskId());
        if (activeTask != null && Task.TaskStatus.COMPLETED == activeTask.getStatus()) {
            timeline.setFirstTimeToReady(true);
            return true;
        } else if (activeTask == null) {
            // The task may be missing in abnormal scenarios
            createTaskFromDB(accountId, timeline);
        } else if (Task.TaskStatus.FAILED == activeTask.getStatus()) {
            // a failed task marks the timeline abnormal
            timeline.addAbnormalInfo(activeTask.getReason(), timeline.getAccountStatus());
        } else if (isInitAccountByDemand(activeTask, timeline, transfer)) {
            return initAccountByDemand(tenantId, timeline, transfer, activeTask);
        }
        return false;
    }

    /**
     * True only for a NOT_STARTED task when either the stored state or the newly computed state is
     * PENDING_AUTHORIZE.
     */
    private boolean isInitAccountByDemand(Task activeTask, TenantOnboardTimeline timeline, StateTransfer transfer) {
        return Task.TaskStatus.NOT_STARTED == activeTask.getStatus()
                && (AccountState.PENDING_AUTHORIZE == timeline.getAccountStatus() ||
                AccountState.PENDING_AUTHORIZE == transfer.getNewState());
    }

    /**
     * The storage tenant id found through the platform service serves as the account id; blank
     * means the tenant has no mapping.
     */
    private String getStorageTenantIdOrThrow(String tenantId){
        // validate if the tenantId and associated mapping exist
        String accountId = platformService.getStorageTenantId(Tenant.fromId(tenantId));
        if (StringUtils.isBlank(accountId)) {
            throw new NotFoundException("AWS_ACCOUNT_FOR_TENANT_NOT_FOUND", tenantId);
        }
        return accountId;
    }

    /**
     * Moves the transfer to the assume-role state, claims the task by switching it to RUNNING,
     * then sets the account ready; if compareAndUpdateToRunning returns false, it returns false
     * without touching the task. On success the task is COMPLETED and the timeline flagged
     * first-time ready. On any exception the task goes back to NOT_STARTED, where
     * isInitAccountByDemand can pick it up on a later sync, and the error is logged rather than
     * thrown. The finally block saves the task in both cases.
     */
    private boolean initAccountByDemand(String tenantId, TenantOnboardTimeline timeline, StateTransfer transfer, Task task) {
        transferTimelineByAssumeRole(timeline, transfer);
        // compare task status and update to RUNNING
        if (!InitAccountHelper.compareAndUpdateToRunning(task, taskInfoRepository)) {
            return false;
        }
        try {
            Account account = new Account().withId(timeline.getAccountId()).withName(timeline.getAccountName());
            initAccountHelper.setAccountToReady(account, tenantId, true);
            task.setStatus(Task.TaskStatus.COMPLETED);
            timeline.setFirstTimeToReady(true);
            return true;
        } catch (Exception e) {
            task.setStatus(Task.TaskStatus.NOT_STARTED);
            logger.warn(MessageBundle.INSTANCE.get("FORBIDDEN_DUE_TO_SET_ACCOUNT_READY_ERROR",
                    timeline.getAccountId(), e.getMessage()), e);
            return false;
        } finally {
            updateTaskFromDB(task);
        }
    }

    /**
     * Stamps the end date and uses saveAndFlush, so the status change is written to the database
     * immediately instead of at transaction end.
     */
    private void updateTaskFromDB(Task task) {
        // Save Task information immediately.
        task.setEndDate(new Date());
        taskInfoRepository.saveAndFlush(TaskConverter.toPO(task));
    }

    /**
     * Creates an initialise-account task whose resource type is derived from the flow name and
     * whose owner is the current user in this tenant, then stores its id on the timeline and saves
     * it; createTask's third argument is true for every flow except INVITE.
     */
    private TenantOnboardTimeline createTaskFromDB(String accountId, TenantOnboardTimeline timeline) {
        String tenantId = timeline.getTenantId();
        Task task = new VCloudTaskBuilder().createInitializeAccountTask(
                accountId, tenantId, AmazonUtil.getJobResourceType(timeline.getAccountFlow().name()));

        TaskUser taskUser = populateTaskUser(tenantId);

        task = taskService.createTask(task, taskUser, INVITE != timeline.getAccountFlow());
        timeline.setTaskId(task.getId());
        return timelineService.updateTimeline(timeline);
    }

    /**
     * Prepares the transfer for the assume-role step. A timeline still PENDING_ACCEPT is first
     * saved at the already computed new state, which then becomes the old state; the action
     * becomes ASSUME_ROLE and the strategy computes the next state. Example: stored PENDING_ACCEPT
     * with computed PENDING_AUTHORIZE saves the timeline at PENDING_AUTHORIZE, and the transfer
     * then starts from PENDING_AUTHORIZE under ASSUME_ROLE.
     */
    private void transferTimelineByAssumeRole(TenantOnboardTimeline timeline, StateTransfer transfer) {
        if (AccountState.PENDING_ACCEPT == timeline.getAccountStatus()) {
            timelineService.transferTimeline(timeline, transfer);
            transfer.setOldState(transfer.getNewState());
        }
        transfer.setAction(AccountAction.ASSUME_ROLE);
        BasicAccountFlowStrategy strategy = strategyFactory.strategyMapper(transfer.getFlow());
        transfer.setNewState(strategy.getAccountNewState(transfer, null));
    }

    /**
     * Keeps only ACTIVE accounts from listAccountsInRootWithoutPrimaryAccountId and returns each
     * one as an id and email pair.
     */
    @Override
    public List<AccountResponse> getReusableAccounts() {
        return adminClient.listAccountsInRootWithoutPrimaryAccountId().stream()
                .filter(a -> AccountStatus.ACTIVE.name().equals(a.getStatus()))
                .map(a -> new AccountResponse(a.getId(), a.getEmail()))
                .collect(Collectors.toList());
    }

    /**
     * Builds the accounts a tenant may share: local aliases plus remote aliases, each resolved
     * against the organization's accounts by id. Any account being reset locally or marked
     * resetting on remote sites is dropped, and the rest are sorted by AccountResponse's own
     * ordering.
     */
    @Override
    public List<AccountResponse> getSharableAccounts(String tenantId) {
        // Collectors.toMap throws IllegalStateException if two accounts share an id.
        Map<String, Account> accountMap = adminClient.listAccounts().stream()
                .collect(Collectors.toMap(Account::getId, t -> t));
        Set<AccountResponse> globalAlias = getGlobalAlias(accountMap, tenantId);
        Set<String> globalResettingAlias = getGlobalResettingAlias();
        // An empty resetting set keeps every alias.
        return globalAlias.stream()
                .filter(a -> CollectionUtils.isEmpty(globalResettingAlias) ||
                        !globalResettingAlias.contains(a.getAccountId()))
                .sorted(AccountResponse::compareTo)
                .collect(Collectors.toList());
    }

    /**
     * Local aliases with no matching organization account are dropped, and the rest are built with
     * false as the third argument; remote aliases come from populateAccountResponse with true.
     */
    private Set<AccountResponse> getGlobalAlias(Map<String, Account> accountMap, String tenantId) {
        Set<String> localAlias = platformService.getAllTenantAlias();
        Set<AccountResponse> aliasInfos = localAlias.stream().map(alias -> {
            Account account = accountMap.get(alias);
            if (account == null) {
                return null;
            }
            return new AccountResponse(alias, account.getName(), false);
        }).filter(Objects::nonNull).collect(Collectors.toSet());
        Set<AccountResponse> remoteAliases = getRemoteAliases(getToken(), accountMap, tenantId);
        // Remote aliases that also exist locally are removed only when at least one local alias
        // resolved: local {A,B} with only A resolved and remote {B,C} leaves remote {C}; when no
        // local alias resolved, every remote alias is kept.
        if (CollectionUtils.isNotEmpty(remoteAliases) && CollectionUtils.isNotEmpty(aliasInfos)) {
            // keep only remote aliases that are unused in the local organization
            remoteAliases = remoteAliases.stream()
                    .filter(r -> !localAlias.contains(r.getAccountId())).collect(Collectors.toSet());
        }
        return addRemoteAliases(aliasInfos, remoteAliases);
    }

    /**
     * Union of the account ids of local active timelines in PURGING and the aliases marked
     * resetting on remote sites.
     */
    private Set<String> getGlobalResettingAlias() {
        Set<String> resettingAliasIds = timelineService.listActiveTimelines().stream()
                .filter(t -> TenantOnboardTimeline.AccountHealth.PURGING == t.getAccountHealth())
                .map(TenantOnboardTimeline::getAccountId).collect(Collectors.toSet());
        Set<String> remoteResettingAliasIds = new HashSet<>(getRemoteResettingAliases(getToken()));
        return addRemoteAliases(resettingAliasIds, remoteResettingAliasIds);
    }

    /**
     * Asks remote orgs for aliases under the ose-storage-id key for this tenant and keeps only
     * those matching an account in the organization.
     */
    private Set<AccountResponse> getRemoteAliases(AuthContext auth, Map<String, Account> accountMap, String tenantId) {
        return vCloudService.getAliasesFromRemoteOrgs(auth,
                "ose-storage-id", tenantId).stream()
                .map(alias -> populateAccountResponse(accountMap.get(alias), alias))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * Reads the resetting-account metadata key from remote org records; records without metadata
     * are skipped, and no records at all gives an empty set.
     */
    private Set<String> getRemoteResettingAliases(AuthContext auth) {
        List<OrgRecord> orgRecords = vCloudService.listOrgRecordFromRemoteSites(auth,
                "ose-storage-resetting-account");
        if (CollectionUtils.isEmpty(orgRecords)) {
            return Collections.emptySet();
        }
        return orgRecords.stream()
                .filter(org -> org.getMetadata() != null)
                .map(org -> org.getAliasByMetaKey("ose-storage-resetting-account"))
                .collect(Collectors.toSet());
    }

    private AccountResponse populateAccountResponse(Account account, String aliasId) {
        if (account == null) {
            return null;
        }
        return new AccountResponse(aliasId, account.getName(), true);
    }

    /**
     * Merges remote into local. An empty remote set returns the local set itself, and an empty
     * local set returns a new copy of the remote set. Otherwise the remote items are added to the
     * caller's local set in place, and that set is returned.
     */
    private <T> Set addRemoteAliases(Set<T> aliasInfos, Set<T> remoteAliases) {
        if (CollectionUtils.isEmpty(remoteAliases)) {
            return aliasInfos;
        }
        if (CollectionUtils.isEmpty(aliasInfos)) {
            return new HashSet<>(remoteAliases);
        }
        aliasInfos.addAll(remoteAliases);
        return aliasInfos;
    }

    /**
     * Returns the tenant's timeline only when it is active; a missing or inactive one gives
     * NotFoundException.
     */
    private TenantOnboardTimeline getAndValidateActiveTimeline(String tenantId) {
        TenantOnboardTimeline timeline = timelineService.getTimeline(tenantId);
        if (timeline != null && timeline.isActive()) {
            return timeline;
        }
        throw new NotFoundException("ONBOARD_TIMELINE_NOT_FOUND", tenantId);
    }

    /**
     * True only for an existing PURGE_ACCOUNT task that is neither NOT_STARTED nor RUNNING, so
     * both COMPLETED and FAILED count; a blank id or missing record gives false.
     */
    private boolean isCompletedPurging(String taskId) {
        Task task = StringUtils.isBlank(taskId) ? null
                : taskInfoRepository.findById(taskId).map(TaskConverter::fromPO).orElse(null);
        // Null task may appear in abnormal scenarios
        return task != null && "PURGE_ACCOUNT".equals(task.getResourceType()) &&
                Task.TaskStatus.NOT_STARTED != task.getStatus() &&
                Task.TaskStatus.RUNNING != task.getStatus();
    }

}
