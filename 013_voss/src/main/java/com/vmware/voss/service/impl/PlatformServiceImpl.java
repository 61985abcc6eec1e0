/*
 * Maps the service's own tenants and users onto storage-platform tenants and users, drives the
 * platform admin client for them, and builds at startup a per-platform map of API exclusions that
 * callers read as capabilities. Ids pass through alias records keyed by slash-joined platform,
 * tenant and user parts: getStorageTenantId and getStorageUserId resolve forward, falling back to
 * ids the platform type generates, and getTenantIdsByAlias and getUsernameByAlias resolve back.
 * Most user and credential calls resolve both ids in a protected overload, build a request and
 * hand it, with the current platform's admin client, to a StorageEntityOperator that the public
 * overload supplies. The capability map is filled once in afterPropertiesSet by scanning REST
 * controllers, then adjusted from the live platform version, license and settings.
 */
package com.vmware.voss.service.impl;

import static com.vmware.voss.PlatformType.CLOUDIAN;
import static com.vmware.voss.PlatformType.ECS;
import static com.vmware.voss.PlatformType.OSIS;

import com.amazonaws.services.organizations.model.Account;
import com.amazonaws.services.organizations.model.AccountStatus;
import com.vmware.PlatformStorageRegion;
import com.vmware.voss.AppEnv;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.annotation.Excluded;
import com.vmware.voss.annotation.ExcludedOnPlatform;
import com.vmware.voss.client.AdminClient;
import com.vmware.voss.client.util.AdminClientUtils;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.data.model.EntityAliasInfo;
import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.data.repository.EntityAliasRepository;
import com.vmware.voss.data.repository.PlatformUserMappingRepository;
import com.vmware.voss.data.repository.TenantInfoRepository;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.factory.PlatformBeanFactory;
import com.vmware.voss.model.AccountState;
import com.vmware.voss.model.AliasType;
import com.vmware.voss.model.CommonUsage;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.Platform;
import com.vmware.voss.model.PlatformInfo;
import com.vmware.voss.model.PlatformsCaps;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantAlias;
import com.vmware.voss.model.TenantOnboardTimeline;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.UsageScope;
import com.vmware.voss.model.VisibleTenants;
import com.vmware.voss.model.internal.LicenseData;
import com.vmware.voss.model.internal.StorageTenant;
import com.vmware.voss.model.internal.StorageUser;
import com.vmware.voss.operator.S3CredentialCreationRequest;
import com.vmware.voss.operator.S3CredentialCreationResult;
import com.vmware.voss.operator.S3CredentialDeletionRequest;
import com.vmware.voss.operator.S3CredentialDeletionResult;
import com.vmware.voss.operator.S3CredentialGetCreationRequest;
import com.vmware.voss.operator.S3CredentialGetCreationResult;
import com.vmware.voss.operator.S3CredentialListRequest;
import com.vmware.voss.operator.S3CredentialListResult;
import com.vmware.voss.operator.StorageEntityOperator;
import com.vmware.voss.operator.UserCanonicalIdRetrieverRequest;
import com.vmware.voss.operator.UserCanonicalIdRetrieverResult;
import com.vmware.voss.operator.UserCreationRequest;
import com.vmware.voss.operator.UserCreationResult;
import com.vmware.voss.operator.UserDeletionRequest;
import com.vmware.voss.operator.UserDeletionResult;
import com.vmware.voss.operator.UserDisablementRequest;
import com.vmware.voss.operator.UserDisablementResult;
import com.vmware.voss.operator.UserEnablementRequest;
import com.vmware.voss.operator.UserEnablementResult;
import com.vmware.voss.operator.UserExistenceRequest;
import com.vmware.voss.operator.UserExistenceResult;
import com.vmware.voss.operator.UserGetRequest;
import com.vmware.voss.operator.UserGetResult;
import com.vmware.voss.operator.UserListRequest;
import com.vmware.voss.operator.UserListResult;
import com.vmware.voss.param.PageBuilder;
import com.vmware.voss.service.OnboardTimelineService;
import com.vmware.voss.service.PlatformHealthService;
import com.vmware.voss.service.PlatformService;
import com.vmware.voss.service.RegionMgmtService;
import com.vmware.voss.service.TaskService;
import com.vmware.voss.util.AmazonUtil;
import com.vmware.voss.util.AnnotationScannerUtils;
import com.vmware.voss.util.CommonUtil;
import com.vmware.voss.util.EcsCommonUtil;
import com.vmware.voss.util.StringHelper;

import io.swagger.v3.oas.annotations.Operation;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RestController;

/**
 * Spring service that is only registered through the ConditionalOnPlatform condition for CLOUDIAN,
 * and also a Spring InitializingBean, so the capability map is built once all autowired fields are
 * injected. Its protected overloads taking a StorageEntityOperator keep id resolution here and let
 * the storage call be swapped.
 */
@Service
@ConditionalOnPlatform(platforms = {CLOUDIAN}, type = PlatformService.class)
public class PlatformServiceImpl implements PlatformService, InitializingBean {

    private static final Logger logger = LoggerFactory.getLogger(PlatformServiceImpl.class);
    // Packages scanned for RestController classes whose methods carry Excluded annotations; the
    // controllers in both packages feed one capability map.
    private static final String[] CAPABILITY_BASE_PACKAGES = new String[] {"com.vmware.voss.resource",
            "com.vmware.voss.resource.admin"};
    // Joins and splits composite alias keys: combine("CLOUDIAN", "t1") gives "CLOUDIAN/t1", and
    // stripPlatformPrefix reverses it by dropping everything up to the first slash.
    private static final String PLATFORM_TYPE_DELIMITER = "/";

    // Base version passed to CommonUtil.isSupportedVersion in isPrincipalForbidden; only the
    // CLOUDIAN platform version is checked against it.
    public static final String FORBIDDEN_PRINCIPAL_BASE_VERSION = "7.5";
    // Exclusion key added for the active platform when Swagger UI is disabled, so clients see the
    // API document as unavailable.
    public static final String CAPABILITY_EXCLUSION_KEY_API_DOC = "api_doc";

    // Single instance shared by every caller: built in afterPropertiesSet, changed in place by the
    // post-processing steps, and returned as is by getPlatformsCaps, so callers see later in-place
    // changes too.
    protected PlatformsCaps platformsCaps = new PlatformsCaps();

    @Autowired
    protected AppEnv appEnv;
    @Autowired
    PlatformBeanFactory platformBeanFactory;
    @Autowired
    EntityAliasRepository aliasRepository;
    @Autowired
    OnboardTimelineService timelineService;
    @Autowired
    private TaskService taskService;
    @Autowired
    private TenantInfoRepository tenantInfoRepository;
    @Autowired
    private PlatformUserMappingRepository mappingRepository;
    @Autowired
    private RegionMgmtService regionMgmtService;

    // Order matters: the post-processing steps add and remove exclusions in entries that
    // populatePlatformsCaps creates, so population must run first.
    public void afterPropertiesSet() {
        populatePlatformsCaps();
        platformsCapsPostProcess();
    }

    // Runs the customizeCapsAtRuntime hook on every call before returning the shared map; the hook
    // does nothing here, so the startup map is returned unchanged.
    public PlatformsCaps getPlatformsCaps() {
        customizeCapsAtRuntime();
        return platformsCaps;
    }

    // Only AMAZON is checked; every other platform returns at once. On AMAZON the tenant needs an
    // active onboarding timeline, else NotFoundException; a timeline whose account state is not
    // READY, or whose account is missing or SUSPENDED, gives ForbiddenException.
    @Override
    public void validateAccountReady(String tenantId) {
        if (PlatformType.AMAZON != ContextHolder.getPlatformType()) {
            return;
        }
        TenantOnboardTimeline timeline = timelineService.getTimeline(tenantId);
        if (timeline != null && timeline.isActive()) {
            if (timeline.getAccountStatus() != AccountState.READY) {
                throw new ForbiddenException("FORBIDDEN_DUE_TO_ACCOUNT_STATE", timeline.getAccountStatus());
            }
            // The account is asked for live even when the stored state is READY, because the
            // stored state alone does not show a later suspension.
            Account account = getAdminClient()
                    .describeAccount(timeline.getAccountId());
            if (account == null || AccountStatus.SUSPENDED.name().equals(account.getStatus())) {
                // The second argument tells AmazonUtil whether the account was found at all, so
                // the message differs for a missing and a suspended account.
                throw new ForbiddenException(AmazonUtil.getAbnormalMsg(timeline.getAccountId(), account != null));
            }
            // After all checks pass, a finished purge task linked to the timeline is unlinked and
            // the timeline saved, so it no longer points at that task.
            Task task = taskService.getTask(timeline.getTaskId());
            if (task != null && "PURGE_ACCOUNT".equals(task.getResourceType())) {
                timeline.setTaskId(null);
                timelineService.updateTimeline(timeline);
            }
            return;
        }
        throw new NotFoundException("ONBOARD_TIMELINE_NOT_FOUND", tenantId);
    }

    // Public entry point: the operator lambda calls the admin client's get-or-create with the
    // resolved storage tenant and user ids.
    public S3Credential getOrCreateS3Credential(Tenant tenant, TenantUser tenantUser) {
        return getOrCreateS3Credential(tenant, tenantUser, (adminClient, request) ->
                new S3CredentialGetCreationResult(adminClient.getOrCreateS3Credential(
                        request.getStorageTenantId(), request.getStorageUserId())));
    }

    protected S3Credential getOrCreateS3Credential(Tenant tenant, TenantUser tenantUser,
                                                   StorageEntityOperator<S3CredentialGetCreationRequest,
                                                           S3CredentialGetCreationResult> s3CredentialOperator) {
        // A storage user id already on the TenantUser is used as is; otherwise it is derived after
        // binding the tenant, because getStorageUserId reads the tenant id from the user's tenant.
        String storageTenantId = getStorageTenantId(tenant);
        String storageUserId = tenantUser.getStorageUserId() == null ?
                getStorageUserId(tenantUser.withTenant(tenant)) : tenantUser.getStorageUserId();
        return s3CredentialOperator.operate(getAdminClient(),
                new S3CredentialGetCreationRequest(tenantUser.getName(), storageTenantId, storageUserId))
                .getS3Credential();
    }

    @Override
    public StorageTenant getStorageTenant(Tenant tenant) {
        // Fetches the storage tenant by its alias-resolved id and fills in the service tenant ids
        // mapped to it; setMappedTenantIds does nothing when the tenant is null.
        StorageTenant storageTenant = getAdminClient().getTenant(getStorageTenantId(tenant));
        setMappedTenantIds(storageTenant);
        return storageTenant;
    }

    @Override
    public List<StorageTenant> listStorageTenants() {
        // Several storage tenants can share one group id; toMap keeps the first one seen for each
        // group, so with two entries for group "g1" the earlier one is returned. The result comes
        // from a map, so the admin client's order is not kept.
        List<StorageTenant> tenants = getAdminClient().listTenants();
        // distinct by group id
        Map<String, StorageTenant> map = tenants.stream()
                .collect(Collectors.toMap(StorageTenant::getGroupId, t -> t, (first, second) -> first));
        // Mapped tenant ids are set on every listed tenant, duplicates included, which also covers
        // the ones kept in the map.
        tenants.forEach(this::setMappedTenantIds);
        return new ArrayList<>(map.values());
    }

    @Override
    public boolean hasTenant(Tenant tenant) {
        return getAdminClient().hasTenant(getStorageTenantId(tenant));
    }

    // Sends the tenant to the admin client under its storage tenant id as group id, with the
    // service tenant id added to its mapped ids; createOrUpdateTenant builds the same object.
    public StorageTenant updateTenant(Tenant tenant) {
        StorageTenant storageTenant = StorageTenant.fromTenant(tenant);
        storageTenant.setGroupId(getStorageTenantId(tenant));
        storageTenant.getMappedTenantIds().add(tenant.getId());
        return getAdminClient().updateTenant(storageTenant);
    }

    @Override
    public boolean hasAlias(String platform, String tenantId) {
        // Alias records for tenants are keyed by "platform/tenantId", so presence of that key
        // means the tenant has a storage alias on that platform.
        return aliasRepository.findById(combine(platform, tenantId)).isPresent();
    }

    @Override
    public Set<VisibleTenants> getTenantIdsByAlias(String aliasId) {
        // Searches tenant aliases equal to aliasId whose key contains the current platform name,
        // turns each key into a raw tenant id, and keeps only tenants found in the repository and
        // not marked deleted.
        String platform = ContextHolder.getPlatformName();
        List<EntityAliasInfo> info = aliasRepository.findByAliasAndTypeAndIdContaining(aliasId,
                AliasType.TENANT, platform);
        Set<String> tenantIds = info.stream()
                .map(EntityAliasInfo::getId)
                .map(TenantAlias::rawStorageId)
                .collect(Collectors.toSet());
        Set<VisibleTenants> svt = tenantInfoRepository.findByIdInAndDeletedFalse(tenantIds).stream()
                .map(t -> new VisibleTenants(t.getId(), t.getName(), aliasId).withSiteId(t.getSiteId()))
                .collect(Collectors.toSet());
        if (ContextHolder.getPlatformType() != PlatformType.AMAZON) {
            // also list the alias itself when it is an unaliased tenant id or an unmapped storage tenant id
            boolean existAlias = hasAlias(platform, aliasId);
            boolean existTenants = tenantInfoRepository.existsById(aliasId);
            // A UUID-shaped id of an existing tenant that has no alias record is its own storage
            // id, so that tenant is added even though no alias points to it.
            if (StringHelper.isUUID(aliasId) && existTenants && !existAlias) {
                TenantInfo ti = tenantInfoRepository.getById(aliasId);
                svt.add(new VisibleTenants().withId(aliasId).withName(ti.getName()).withSiteId(ti.getSiteId()));
            }
            // The alias id is itself a tenant id with an alias record but no tenant record; it is
            // returned only as a storage tenant id, with no tenant id or name.
            if (existAlias && !existTenants) {
                svt.add(new VisibleTenants().withStorageTenantId(aliasId));
            }
        }
        return svt;
    }

    @Override
    public Set<String> getAllTenantAlias() {
        // Collects the alias values of all tenant alias records whose key contains the current
        // platform name; an empty or null repository result gives an empty set.
        List<EntityAliasInfo> info = aliasRepository.findByTypeAndIdContaining(AliasType.TENANT,
                ContextHolder.getPlatformName());
        return CollectionUtils.isEmpty(info) ? Collections.emptySet() :
                info.stream().map(EntityAliasInfo::getAlias).collect(Collectors.toSet());
    }

    @Override
    public boolean deleteTenant(Tenant tenant) {
        return getAdminClient().deleteTenant(getStorageTenantId(tenant));
    }

    @Override
    public List<StorageUser> listUsers(Tenant tenant, boolean activeOnly) {
        return listUsers(tenant, activeOnly, (adminClient, request) ->
                new UserListResult(adminClient.listUsers(request.getStorageTenantId(), request.isActiveOnly())));
    }

    protected List<StorageUser> listUsers(Tenant tenant, boolean activeOnly,
                                          StorageEntityOperator<UserListRequest, UserListResult> storageUserOperator) {
        // getStorageTenantId falls back to the tenant id, so a blank result only occurs for a
        // blank tenant id; the storage platform is then not called and an empty list is returned.
        String storageGroupId = getStorageTenantId(tenant);
        if (StringUtils.isBlank(storageGroupId)) {
            return Collections.emptyList();
        }
        List<StorageUser> storageUsers = storageUserOperator.operate(getAdminClient(),
                new UserListRequest(storageGroupId, activeOnly)).getStorageUsers();
        // Each returned storage user is rewritten to service terms: the tenant id becomes the
        // service tenant id and the user id is mapped back from the storage user id through the
        // user aliases of that storage tenant.
        storageUsers.forEach(u -> {
            u.setTenantId(tenant.getId());
            u.setUserId(getUsernameByAlias(storageGroupId, u.getUserId()));
        });
        return storageUsers;
    }

    @Override
    public StorageUser getUser(TenantUser tenantUser) {
        return getUser(tenantUser, (adminClient, request) ->
                new UserGetResult(adminClient.getUser(request.getStorageTenantId(), request.getStorageUserId())));
    }

    protected StorageUser getUser(TenantUser tenantUser,
                                  StorageEntityOperator<UserGetRequest, UserGetResult> storageUserOperator) {
        String storageTenantId = getStorageTenantId(tenantUser);
        // A stored storage user id is used except when it is null or the platform is AMAZON; then
        // it is derived again through the alias lookup.
        String storageUserId = tenantUser.getStorageUserId() == null || ContextHolder.getPlatformType()
                .equals(PlatformType.AMAZON) ? getStorageUserId(tenantUser) : tenantUser.getStorageUserId();
        StorageUser storageUser = storageUserOperator.operate(getAdminClient(),
                new UserGetRequest(storageTenantId, storageUserId)).getStorageUser();
        // A null result means the user was not found and is returned as null without setting
        // tenant id or username.
        if (storageUser != null) {
            afterSetForStorageUser(storageUser, tenantUser);
        }
        return storageUser;
    }

    // Variant for callers that already hold both storage ids; no alias lookup and no
    // post-processing of the result.
    protected StorageUser getUser(String storageTenantId, String storageUserId,
                                  StorageEntityOperator<UserGetRequest, UserGetResult> storageUserOperator) {
        return storageUserOperator.operate(getAdminClient(), new UserGetRequest(storageTenantId, storageUserId))
                .getStorageUser();
    }

    @Override
    public StorageTenant createOrUpdateTenant(Tenant tenant, boolean enabled) {
        StorageTenant storageTenant = StorageTenant.fromTenant(tenant);
        storageTenant.setGroupId(getStorageTenantId(tenant));
        storageTenant.getMappedTenantIds().add(tenant.getId());
        return getAdminClient().createOrUpdateTenant(storageTenant, enabled);
    }

    @Override
    public StorageUser getUser(String canonicalId) {
        StorageUser storageUser = getAdminClient().getUser(canonicalId);
        if (storageUser == null) return null;
        // Takes the first tenant visible under the user's storage tenant id; the set has no order,
        // so with several mapped tenants any one of them may be chosen.
        String tenantId = getTenantIdsByAlias(storageUser.getPlatformTenantId()).iterator().next().getId();
        String userId = getUsernameByAlias(storageUser.getPlatformTenantId(), storageUser.getPlatformUserId());
        storageUser.setTenantId(tenantId);
        storageUser.setUserId(userId);
        return storageUser;
    }

    @Override
    public StorageUser getUser(String storageTenantId, String storageUserId) {
        return getAdminClient().getUser(storageTenantId, storageUserId);
    }

    @Override
    public StorageUser createUser(@NotNull TenantUser tenantUser) {
        return createUser(tenantUser, (adminClient, request) -> new UserCreationResult(adminClient.createUser(
                request.getStorageUser(), request.getStorageTenantId(), request.getStorageUserId())));
    }

    public StorageUser createUser(@NotNull TenantUser tenantUser,
                                  StorageEntityOperator<UserCreationRequest, UserCreationResult> storageUserOperator) {
        // Unlike the credential methods, the storage user id is always derived from the alias
        // lookup here, ignoring any storage user id already on the TenantUser; enable, disable,
        // delete and hasUser do the same.
        String storageTenantId = getStorageTenantId(tenantUser);
        String storageUserId = getStorageUserId(tenantUser);
        StorageUser storageUser = storageUserOperator.operate(
                getAdminClient(), new UserCreationRequest(
                        StorageUser.fromUser(tenantUser),
                        storageTenantId,
                        storageUserId)).getStorageUser();
        // The created storage user is given the service tenant id and username, so callers get
        // service ids rather than storage ids; this requires tenantUser.getTenant() to be set.
        afterSetForStorageUser(storageUser, tenantUser);
        return storageUser;
    }

    // Rewrites a storage user to service terms; getUser and createUser call it, and it is
    // protected so the mapping can be changed.
    protected void afterSetForStorageUser(StorageUser storageUser, TenantUser tenantUser) {
        storageUser.setTenantId(tenantUser.getTenant().getId());
        storageUser.setUserId(tenantUser.getName());
    }

    @Override
    public boolean enableUser(TenantUser tenantUser) {
        return enableUser(tenantUser, (adminClient, request) ->
                new UserEnablementResult(adminClient.enableUser(request.getStorageTenantId(),
                        request.getStorageUserId())));
    }

    protected boolean enableUser(TenantUser tenantUser,
                                 StorageEntityOperator<UserEnablementRequest, UserEnablementResult>
                                         storageUserOperator) {
        String storageTenantId = getStorageTenantId(tenantUser);
        String storageUserId = getStorageUserId(tenantUser);
        return storageUserOperator.operate(
                getAdminClient(), new UserEnablementRequest(
                        storageTenantId, storageUserId)).isSuccessful();
    }

    @Override
    public boolean disableUser(TenantUser tenantUser) {
        return disableUser(tenantUser, (adminClient, request) ->
                new UserDisablementResult(adminClient.disableUser(request.getStorageTenantId(),
                        request.getStorageUserId())));
    }

    protected boolean disableUser(TenantUser tenantUser,
                                  StorageEntityOperator<UserDisablementRequest, UserDisablementResult>
                                          storageUserOperator) {
        String storageTenantId = getStorageTenantId(tenantUser);
        String storageUserId = getStorageUserId(tenantUser);
        return storageUserOperator.operate(
                getAdminClient(), new UserDisablementRequest(
                        storageTenantId, storageUserId)).isSuccessful();
    }

    @Override
    public boolean deleteUser(TenantUser tenantUser, boolean purgeData) {
        return deleteUser(tenantUser, purgeData, (adminClient, request) ->
                new UserDeletionResult(adminClient.deleteUser(request.getStorageTenantId(),
                        request.getStorageUserId(), request.isPurgeData())));
    }

    protected boolean deleteUser(TenantUser tenantUser, boolean purgeData,
                                 StorageEntityOperator<UserDeletionRequest, UserDeletionResult> storageUserOperator) {
        String storageTenantId = getStorageTenantId(tenantUser);
        String storageUserId = getStorageUserId(tenantUser);
        return storageUserOperator.operate(
                getAdminClient(), new UserDeletionRequest(
                        storageTenantId, storageUserId, purgeData)).isSuccessful();
    }

    // Public entry point: lists the user's credentials of the given type through the admin client.
    public List<S3Credential> listUserS3Credentials(TenantUser tenantUser, S3Credential.S3CredentialType type) {
        return listUserS3Credentials(tenantUser, type, (adminClient, request) ->
                new S3CredentialListResult(adminClient.listUserS3Credentials(request.getStorageTenantId(),
                        request.getStorageUserId(), request.getType())));
    }

    protected List<S3Credential> listUserS3Credentials(TenantUser tenantUser, S3Credential.S3CredentialType type,
                                                       StorageEntityOperator<S3CredentialListRequest,
                                                               S3CredentialListResult> s3CredentialOperator) {
        String storageTenantId = getStorageTenantId(tenantUser);
        String storageUserId = tenantUser.getStorageUserId() == null ?
                getStorageUserId(tenantUser) : tenantUser.getStorageUserId();
        List<S3Credential> s3Credentials = s3CredentialOperator.operate(
                getAdminClient(), new S3CredentialListRequest(
                        storageTenantId, storageUserId, type)).getS3Credentials();
        // Each returned credential is stamped with the storage user id used for the lookup; an
        // empty or null list is returned untouched.
        if (CollectionUtils.isNotEmpty(s3Credentials)) {
            s3Credentials.forEach(s3Credential -> {
                s3Credential.setStorageUserId(storageUserId);
            });
        }
        return s3Credentials;
    }

    // A nonblank storage tenant id already on the user wins; otherwise the id is resolved from the
    // user's tenant through the tenant alias.
    private String getStorageTenantId(TenantUser tenantUser) {
        return StringUtils.isNotBlank(tenantUser.getStorageTenantId()) ?
        tenantUser.getStorageTenantId() : getStorageTenantId(tenantUser.getTenant());
    }

    public S3Credential createUserS3Credential(TenantUser tenantUser) {
        return createUserS3Credential(tenantUser, (adminClient, request) ->
                new S3CredentialCreationResult(adminClient.createUserS3Credential(
                        request.getStorageTenantId(), request.getStorageUserId())));
    }

    protected S3Credential createUserS3Credential(TenantUser tenantUser,
            StorageEntityOperator<S3CredentialCreationRequest, S3CredentialCreationResult> s3CredentialOperator) {
        String storageTenantId = getStorageTenantId(tenantUser);
        String storageUserId = tenantUser.getStorageUserId() == null ?
                getStorageUserId(tenantUser) : tenantUser.getStorageUserId();
        // The admin client's credential does not carry the ids, so both resolved ids are attached
        // to the result before it is returned.
        return s3CredentialOperator.operate(
                getAdminClient(), new S3CredentialCreationRequest(tenantUser.getName(),
                        // Here need to set the value into S3Credential Object, otherwise the information will be lost
                        storageTenantId, storageUserId))
                .getS3Credential().withStorageTenantId(storageTenantId).withStorageUserId(storageUserId);
    }

    // Public entry point: the access key names the credential to remove; the operator's result is
    // not read, so failure shows only through exceptions.
    public void removeUserS3Credential(TenantUser tenantUser, String accessKey) {
        removeUserS3Credential(tenantUser, accessKey, (adminClient, request) ->
                new S3CredentialDeletionResult(adminClient.removeUserS3Credential(request.getStorageTenantId(),
                        request.getStorageUserId(), request.getAccessKey())));
    }

    protected void removeUserS3Credential(TenantUser tenantUser, String accessKey,
            StorageEntityOperator<S3CredentialDeletionRequest, S3CredentialDeletionResult> s3CredentialOperator) {
        String storageTenantId = getStorageTenantId(tenantUser);
        String storageUserId = tenantUser.getStorageUserId() == null ?
                getStorageUserId(tenantUser) : tenantUser.getStorageUserId();
        s3CredentialOperator.operate(
                getAdminClient(), new S3CredentialDeletionRequest(storageTenantId, storageUserId, accessKey));
    }

    @Override
    public CommonUsage getUserUsage(TenantUser tenantUser) {
        // The all-users name skips the existence check; for any other user that does not exist on
        // the platform a zero USER-scope usage is returned without asking for usage.
        if (!getAdminClient().isAllUsers(tenantUser.getName()) && !hasUser(tenantUser)) {
            return CommonUsage.fromZero(UsageScope.USER);
        }
        String storageTenantId = getStorageTenantId(tenantUser);
        String storageUserId = getStorageUserId(tenantUser);
        return getAdminClient().getUserUsage(storageTenantId, storageUserId);
    }

    @Override
    public CommonUsage getTenantUsage(Tenant tenant) {
        // The tenant is rebuilt from its id alone, so only the id takes part in resolving the
        // storage tenant id.
        String tenantId = tenant.getId();
        String storageTenantId = getStorageTenantId(Tenant.fromId(tenantId));
        // On AMAZON a blank storage tenant id means the tenant was never onboarded; this is logged
        // and the admin client is still asked for usage with the blank id.
        if ((PlatformType.AMAZON == ContextHolder.getPlatformType()) && StringUtils.isBlank(storageTenantId)) {
            logger.debug("The tenant {} is not onboard on platform AMAZON, " +
                    "hence the storage usage of it would set to be zero.", tenantId);
        }
        return getAdminClient().getStorageTenantUsage(storageTenantId);
    }

    @Override
    public String getUserAlias(String platform, String tenantId, String username) {
        // Key example: platform "CLOUDIAN", tenant "t1", user "alice" gives "CLOUDIAN/t1/alice".
        // Without an alias record the id is generated from the platform type; orElse evaluates
        // that generation, with its own tenant alias lookup, even when an alias is found.
        String fullUserId = combine(platform, tenantId, username);
        Optional<EntityAliasInfo> alias = aliasRepository.findById(fullUserId);
        return alias.map(EntityAliasInfo::getAlias)
                .map(TenantAlias::rawStorageId)
                .orElse(generateStorageUserId(platform, tenantId, username));
    }

    @Override
    public String getUsernameByAlias(String tenantAlias, String userAlias) {
        // Searches user aliases equal to "tenantAlias/userAlias" whose key contains the current
        // platform name; with several matches only the first is used, and with none the username
        // is decoded from the storage user id by the current platform type.
        List<EntityAliasInfo> info = aliasRepository.findByAliasAndTypeAndIdContaining(
                combine(tenantAlias, userAlias),
                AliasType.USER,
                ContextHolder.getPlatformName());
        return CollectionUtils.isNotEmpty(info) ? TenantAlias.rawStorageId(info.get(0).getId())
                : extractUsername(userAlias);
    }

    public boolean hasUser(TenantUser tenantUser) {
        // Public entry point: asks the admin client whether the resolved storage user exists in
        // the resolved storage tenant.
        return hasUser(tenantUser, (adminClient, request) ->
                new UserExistenceResult(adminClient.hasUser(request.getStorageTenantId(),
                        request.getStorageUserId())));
    }

    protected boolean hasUser(TenantUser tenantUser,
                              StorageEntityOperator<UserExistenceRequest, UserExistenceResult> storageUserOperator) {
        String storageTenantId = getStorageTenantId(tenantUser);
        String storageUserId = getStorageUserId(tenantUser);
        return storageUserOperator.operate(getAdminClient(),
                new UserExistenceRequest(storageTenantId, storageUserId)).isExisting();
    }

    @Override
    public String getStorageUserId(TenantUser tenantUser) {
        // The admin client names one special all-users username; for it the client's own all-users
        // id is returned, and every other name goes through the user alias lookup on the current
        // platform.
        return getAdminClient().isAllUsers(tenantUser.getName()) ?
                getAdminClient().getAllUsers() :
                getUserAlias(ContextHolder.getPlatformName(), tenantUser.getTenant().getId(), tenantUser.getName());
    }

    // Returns every platform user id mapped to this user on the current platform; a null
    // repository result counts as empty, and with no mappings the list holds the single generated
    // storage user id, so it never comes back empty.
    public List<String> getAllStorageUserIds(TenantUser tenantUser) {
        List<String> storageUserIds = Optional.ofNullable(mappingRepository
                        .findByUserNameAndTenantIdAndPlatform(tenantUser.getName(), tenantUser.getTenant().getId(),
                                ContextHolder.getPlatformName()))
                .orElse(Collections.emptyList())
                .stream()
                .map(m -> m.getPlatformUserId())
                .collect(Collectors.toList());
        if (storageUserIds.isEmpty()) {
            storageUserIds.add(generateStorageUserId(ContextHolder.getPlatformName(), tenantUser.getTenant().getId(),
                    tenantUser.getName()));
        }
        return storageUserIds;
    }

    @Override
    public String getStorageTenantId(Tenant tenant) {
        // Looks for the "platform/tenantId" alias on the current platform; without one the service
        // tenant id itself is used as storage tenant id.
        Optional<EntityAliasInfo> alias = aliasRepository.findById(
                combine(ContextHolder.getPlatformName(), tenant.getId()));
        return alias.map(EntityAliasInfo::getAlias).orElse(tenant.getId());
    }

    // Anonymous and bucket-logging checks are delegated to the current platform type taken from
    // the request context.
    public boolean isBucketLoggingUser(String userId) {
        return ContextHolder.getPlatformType().isBucketLoggingUser(userId);
    }

    public String getAnonymousId() {
        return ContextHolder.getPlatformType().getAnonymousId();
    }

    public String getAnonymousName() {
        return ContextHolder.getPlatformType().getAnonymousName();
    }

    public boolean isAnonymousId(String userId) {
        // Compares with the anonymous id of the current platform type; a null userId gives false.
        return getAnonymousId().equals(userId);
    }

    @Override
    public String getCanonicalUserId(String tenantId, String username, boolean throwException) {
        return getCanonicalUserId(tenantId, username, throwException, (adminClient, request) ->
                new UserCanonicalIdRetrieverResult(adminClient.getCanonicalUserId(
                        request.getStorageTenantId(), request.getStorageUserId())));
    }

    // Blank storage tenant or user ids raise NotFoundException inside the try, so they, and a
    // NotFoundException from the operator, follow the throwException flag: rethrown when true,
    // null returned when false. Other exceptions always propagate.
    protected String getCanonicalUserId(String tenantId, String username, boolean throwException,
                                        StorageEntityOperator<UserCanonicalIdRetrieverRequest,
                                                UserCanonicalIdRetrieverResult> storageUserOperator) {
        String storageTenantId = getStorageTenantId(Tenant.fromId(tenantId));
        try {
            if (StringUtils.isBlank(storageTenantId)) {
                throw new NotFoundException("ERROR_NO_SUCH_TENANT", tenantId, null);
            }
            String storageUserId = getStorageUserId(TenantUser.fromTenantAndName(Tenant.fromId(tenantId), username));
            if (StringUtils.isBlank(storageUserId)) {
                throw new NotFoundException("ERROR_NO_SUCH_USER", null, username);
            }
            return storageUserOperator.operate(getAdminClient(),
                    new UserCanonicalIdRetrieverRequest(storageTenantId, storageUserId)).getCanonicalId();
        } catch (NotFoundException e) {
            if (throwException) {
                throw e;
            } else {
                return null;
            }
        }
    }

    public String getRemoteUserId(TenantUser user, String remoteTenantId) {
        // Builds a display id, e.g. user "alice" and remote tenant "t2" give "Remote:alice->t2".
        return String.format("Remote:%s->%s", user.getName(), remoteTenantId);
    }

    // Never skips validation here; the parameters are unused.
    public boolean skipUserValidation(String remoteStorageTenantId, String localTenantId) {
        return false;
    }

    // Returns the given username unchanged; userId is unused here.
    public String getUsername(String userId, String username) {
        return username;
    }

    // The platform name is resolved to a PlatformType, the username is encoded by that type, and
    // the type combines it with the tenant's alias-resolved storage tenant id.
    protected String generateStorageUserId(String platform, String tenantId, String username) {
        PlatformType platformType = PlatformType.getPlatform(platform);
        String encodedUsername = platformType.encodeUsername(username);
        return platformType.toStorageUserId(encodedUsername, getStorageTenantId(Tenant.fromId(tenantId)));
    }

    // Reverse of generateStorageUserId, but always using the current platform type from the
    // request context.
    private String extractUsername(String storageUserId) {
        PlatformType platformType = ContextHolder.getPlatformType();
        String encodedUsername = platformType.fromStorageUserId(storageUserId);
        return platformType.decodeUsername(encodedUsername);
    }

    // Replaces the storage tenant's mapped ids with the ids of every tenant visible under its
    // group id, with any "platform/" prefix removed; entries added only by storage tenant id have
    // a null id and stay null after stripping.
    protected void setMappedTenantIds(StorageTenant t) {
        if (t == null) {
            return;
        }
        String storageGroupId = t.getGroupId();
        Set<String> mappedTenantIds = getTenantIdsByAlias(storageGroupId).stream()
                .map(VisibleTenants::getId)
                .collect(Collectors.toSet());
        t.setMappedTenantIds(
                mappedTenantIds.stream()
                        .map(this::stripPlatformPrefix)
                        .collect(Collectors.toSet()));
    }

    protected String stripPlatformPrefix(String tenantId) {
        // indexOf returns -1 when there is no slash, so the whole id is kept: "CLOUDIAN/t1" gives
        // "t1" and "t1" stays "t1".
        return tenantId == null ? null : tenantId.substring(tenantId.indexOf(PLATFORM_TYPE_DELIMITER) + 1);
    }

    protected String combine(String... args) {
        return String.join(PLATFORM_TYPE_DELIMITER, args);
    }

    public Page<Platform> getPlatforms(long offset, long limit, String filter) {
        // Lists every PlatformType with its enabled flag from the application environment, keeps
        // those matching the filter, and pages the result.
        List<Platform> platforms = Arrays.stream(PlatformType.values())
                .map(platformType -> new Platform(platformType.name(), appEnv.isPlatformEnabled(platformType)))
                .filter(p -> AdminClientUtils.filter(filter, p))
                .collect(Collectors.toList());

        // The total counts all filtered platforms before paging, so it can exceed the size of the
        // returned page.
        long total = platforms.size();

        return new PageBuilder(platforms, offset, limit, true)
                .total(total)
                .build();
    }

    // Empties the shared capability map in place, so later getPlatformsCaps calls return an empty
    // map until it is filled again.
    protected void clearContext() {
        this.platformsCaps.getMap().clear();
    }

    private void populatePlatformsCaps() {
        populateApisCaps();
        populateAdditionalSpecs();
    }

    protected void populateAdditionalSpecs() {
        // Only active platforms with additional specs get an entry, keyed by PlatformType.name();
        // an entry is created when missing and specs are appended to it.
        appEnv.activePlatforms().forEach(platformType -> {
            if (!platformType.getAdditionalSpecs().isEmpty()) {
                if (!platformsCaps.getMap().containsKey(platformType.name())) {
                    platformsCaps.getMap().put(platformType.name(), new PlatformsCaps.ApisCaps());
                }
                platformsCaps.getMap().get(platformType.name()).getAdditionalSpecs()
                        .addAll(platformType.getAdditionalSpecs());
            }
        });
    }

    private void populateApisCaps() {
        // Finds methods marked Excluded on the scanned controllers; each must also carry a Swagger
        // Operation annotation, whose operationId becomes the API code used as the exclusion key.
        Set<Class<?>> scanClasses = AnnotationScannerUtils.scanClasses(CAPABILITY_BASE_PACKAGES,
                new AnnotationTypeFilter(RestController.class));
        Set<Method> methodSet = AnnotationScannerUtils.scanMethodsByAnnotation(scanClasses, Excluded.class);
        methodSet.forEach(method -> {
            String apiCode = method.getAnnotation(Operation.class).operationId();
            ExcludedOnPlatform[] excludedOnPlatforms = method.getAnnotation(Excluded.class).value();
            populateApiCaps(apiCode, excludedOnPlatforms);
        });

        // Boolean.FALSE.equals means only an explicit false adds the exclusion; null or true
        // leaves the API document available. The active platform's entry is looked up here, not
        // created.
        if (Boolean.FALSE.equals(appEnv.isSwaggerUiEnabled())) {
            this.platformsCaps.getMap()
                    .get(getPlatformName(appEnv.activePlatform()))
                    .getExclusions()
                    .put(CAPABILITY_EXCLUSION_KEY_API_DOC, new PlatformsCaps.ApiExclusion());
        }
    }

    private void populateApiCaps(String apiCode, ExcludedOnPlatform[] excludedOnPlatforms) {
        // Exclusions naming a platform that is not active are skipped, so the map only holds
        // entries for active platforms.
        for (ExcludedOnPlatform excludedOnPlatform : excludedOnPlatforms) {
            if (appEnv.activePlatforms().contains(excludedOnPlatform.platform())) {
                // For OSIS the key comes from getPlatformName, which gives the qualified name.
                // populateAdditionalSpecs, removeExclusion and exclude use
                // PlatformType.name() instead, so for OSIS the two kinds of entries can end up
                // under different keys.
                String platformName = getPlatformName(excludedOnPlatform.platform());
                if (logger.isDebugEnabled()) {
                    logger.debug("API {} excludes params-{} headers-{} payload-{} for {}", apiCode,
                            excludedOnPlatform.byParams(), excludedOnPlatform.byHeader(), excludedOnPlatform.byPayload(),
                            excludedOnPlatform.platform().name());
                }
                // An empty annotation array becomes null rather than an empty list, so a null
                // field means nothing is excluded by that kind of input; an ApiExclusion with all
                // fields null excludes the whole API.
                PlatformsCaps.ApiExclusion apiExclusion = new PlatformsCaps.ApiExclusion();
                apiExclusion.setByParams(excludedOnPlatform.byParams().length > 0 ?
                        Arrays.asList(excludedOnPlatform.byParams()) : null);
                apiExclusion.setByHeaders(excludedOnPlatform.byHeader().length > 0 ?
                        Arrays.asList(excludedOnPlatform.byHeader()) : null);
                apiExclusion.setByPayload(excludedOnPlatform.byPayload().length > 0 ?
                        Arrays.asList(excludedOnPlatform.byPayload()) : null);
                if (!platformsCaps.getMap().containsKey(platformName)) {
                    platformsCaps.getMap().put(platformName, new PlatformsCaps.ApisCaps());
                }
                // The same API code on the same platform overwrites any earlier exclusion, so only
                // the last Excluded entry for a platform is kept.
                platformsCaps.getMap().get(platformName).getExclusions().put(apiCode, apiExclusion);
            }
        }
    }

    // CLOUDIAN and ECS adjustments run one after the other, and each returns early when its
    // platform is not active.
    private void platformsCapsPostProcess() {
        cloudianCapsPostProcess();
        ecsCapsPostProcess();
    }

    private void ecsCapsPostProcess() {
        enableEcsObjectTagging();
    }

    private void cloudianCapsPostProcess() {
        if (!appEnv.activePlatforms().contains(CLOUDIAN)) {
            return;
        }
        // Without a CLOUDIAN admin client bean nothing is adjusted, and the API exclusions from
        // the annotations stay as declared.
        AdminClient cloudianClient = platformBeanFactory.getPlatformBean(CLOUDIAN, AdminClient.class);
        if (cloudianClient == null) {
            return;
        }
        String version = cloudianClient.getPlatformVersion();
        enableCloudianObjectLock(version);
        disableCloudianStoragePolicy(version);
    }

    // Object lock APIs are re-enabled only when all three hold: the version is nonblank and
    // accepted against the configured object lock version, the license allows object lock, and the
    // platform reports object lock enabled; a null from the platform counts as disabled.
    private void enableCloudianObjectLock(String version) {
        if (StringUtils.isBlank(version)
                || !CommonUtil.isSupportedVersion(version, appEnv.getCloudianObjectLockVersion())) {
            return;
        }
        AdminClient cloudianClient = platformBeanFactory.getPlatformBean(CLOUDIAN, AdminClient.class);
        LicenseData license = cloudianClient.getPlatformLicense();
        if (!isCloudianObjectLockEnabled(license)) {
            return;
        }
        Boolean objectLockEnabled = cloudianClient.getPlatformObjectLockEnabled();
        if (Boolean.TRUE.equals(objectLockEnabled)) {
            removeExclusion(CLOUDIAN, new String[] {
                    "s3_get_object_lock_configuration",
                    "s3_put_object_lock_configuration",
                    "s3_get_object_retention",
                    "s3_put_object_retention",
                    "s3_get_object_legal_hold",
                    "s3_put_object_legal_hold"});
        }
    }


    // Only a known version that fails the configured storage policy version check disables these
    // APIs; an empty version leaves them as declared. Each API gets an exclusion with all fields
    // null.
    private void disableCloudianStoragePolicy(String version) {
        if (StringUtils.isNotEmpty(version)
                && !CommonUtil.isSupportedVersion(version, appEnv.getCloudianStoragePolicyVersion())) {
            exclude(CLOUDIAN, new String[] {
                    "attach_tenant_storage_policy",
                    "detach_tenant_storage_policy",
                    "get_tenant_storage_policy",
                    "list_storage_policy_capabilities",
                    "get_storage_policy",
                    "list_storage_policies",
                    "create_storage_policy",
                    "update_storage_policy",
                    "delete_storage_policy"});
        }
    }

    // The license mode is compared ignoring case, so "enabled", "Certified" and "COMPATIBLE" all
    // pass; any other mode, or a null license, does not.
    private boolean isCloudianObjectLockEnabled(LicenseData license) {
        return license != null
                && (license.getObjectLockMode().equalsIgnoreCase("ENABLED")
                    || license.getObjectLockMode().equalsIgnoreCase("CERTIFIED")
                    || license.getObjectLockMode().equalsIgnoreCase("COMPATIBLE"));
    }

    // The ECS version comes from getPlatformInfo with no health service; tagging APIs are
    // re-enabled when EcsCommonUtil accepts it as an IAM-capable version against the configured
    // one.
    private void enableEcsObjectTagging() {
        if (!appEnv.activePlatforms().contains(ECS)) {
            return;
        }
        String ecsVersion = getPlatformInfo(null).getVersion();
        if (EcsCommonUtil.isIamSupportedEcsVersion(ecsVersion, appEnv.getEcsIamVersion())) {
            removeExclusion(ECS, new String[] {
                    "s3_get_object_tagging",
                    "s3_delete_object_tagging",
                    "s3_put_object_tagging"
            });
        }
    }

    // Entries are keyed by PlatformType.name(); removing an API code that is not excluded changes
    // nothing.
    private void removeExclusion(PlatformType platform, String[] apiCodes) {
        Arrays.stream(apiCodes).forEach(apiCode -> {
            PlatformsCaps.ApiExclusion exclusion = platformsCaps.getMap()
                    .get(platform.name())
                    .getExclusions()
                    .remove(apiCode);
        });
    }

    // Puts an exclusion with all fields null for each code, replacing any narrower exclusion
    // already stored for it.
    private void exclude(PlatformType platform, String[] apiCodes) {
        Arrays.stream(apiCodes).forEach(apiCode -> {
            PlatformsCaps.ApiExclusion exclusion = platformsCaps.getMap()
                    .get(platform.name())
                    .getExclusions()
                    .put(apiCode, new PlatformsCaps.ApiExclusion());
        });
    }

    // Hook run by getPlatformsCaps before each return; empty here, so the map is not changed at
    // request time.
    protected void customizeCapsAtRuntime() {
    }

    // OSIS is keyed by a qualified name built from the first configured OSIS platform,
    // upper-cased, so an empty OSIS list cannot be used here; every other type uses its enum name.
    public String getPlatformName(PlatformType platformType) {
        if (platformType == OSIS) {
            return PlatformType.getOsisQualifiedName(appEnv.getOsisPlatforms().get(0).toUpperCase());
        } else {
            return platformType.name();
        }
    }

    @Override
    public PlatformInfo getPlatformInfo(PlatformHealthService healthService) {
        // Combines the admin client's platform info with the region list from getRegions, so the
        // default region is filled in when the platform reports none.
        return getAdminClient().getPlatformInfo(healthService).withRegions(getRegions());
    }

    @Override
    public List<String> getRegions() {
        List<String> regions = getAdminClient().getRegions();
        // A platform with no regions is reported as having just the default storage region.
        if (regions.isEmpty()) {
            return Collections.singletonList(PlatformStorageRegion.DEFAULT.getName());
        } else {
            return regions;
        }
    }

    // Only CLOUDIAN is checked: true when its version is nonblank and accepted against base 7.5.
    // Any exception while reaching the platform is logged and treated as not forbidden.
    public boolean isPrincipalForbidden() {
        if (!appEnv.activePlatforms().contains(CLOUDIAN)) {
            return false;
        }
        try {
            AdminClient cloudianClient = platformBeanFactory.getPlatformBean(CLOUDIAN, AdminClient.class);
            String version = cloudianClient.getPlatformVersion();
            return !StringUtils.isBlank(version)
                    && CommonUtil.isSupportedVersion(version, FORBIDDEN_PRINCIPAL_BASE_VERSION);

        } catch (Exception e) {
            logger.error("Failed to get Cloudian version.", e);
            return false;
        }
    }

    // Reports no IAM support here.
    public boolean isIam() {
        return false;
    }

    // Returns the admin client bean for the platform the factory selects in the current context;
    // every storage call in this class goes through it.
    protected AdminClient getAdminClient() {
        return platformBeanFactory.getPlatformBean(AdminClient.class);
    }

}
