/*
 * Serves tenant-user operations: it lists and fetches tenant users with storage canonical ids,
 * mapping counts and usage, builds the caller's own view with active regions, and manages the
 * mappings between one tenant user and several storage-platform users. Reads go through the
 * endpoint and platform services, and the caller's role decides which fields are cleared before
 * returning. A mapping update is validated, applied locally by updateRegionStorageUserMappings,
 * then pushed with the same list to the other regions through regionMgmtService. The local step
 * replaces customized mappings, evicts credential caches and starts an asynchronous bucket sync.
 * The platform taken from ContextHolder selects ARN building and which cache is evicted.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.config.OssCaches;
import com.vmware.voss.data.model.PlatformUserMapping;
import com.vmware.voss.data.repository.BucketInfoRepository;
import com.vmware.voss.data.repository.PlatformUserMappingRepository;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.error.OssException;
import com.vmware.voss.factory.OseInternalClientFacotry;
import com.vmware.voss.handler.ObjectHandler;
import com.vmware.voss.handler.impl.CommonHandler;
import com.vmware.voss.handler.impl.action.CommonActionRequest;
import com.vmware.voss.handler.impl.action.SyncBucketsForUserAction;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.AssociatedOrg;
import com.vmware.voss.model.CommonUsage;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.RegionActivation;
import com.vmware.voss.model.RegionEndpoint;
import com.vmware.voss.model.RegionTenant;
import com.vmware.voss.model.StorageUserInfo;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantSetting;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.UsageScope;
import com.vmware.voss.model.internal.StorageUser;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.internal.UserMapping;
import com.vmware.voss.param.ListUsersOptions;
import com.vmware.voss.service.CredentialService;
import com.vmware.voss.service.EndpointService;
import com.vmware.voss.service.PlatformService;
import com.vmware.voss.service.RegionMgmtService;
import com.vmware.voss.service.TaskService;
import com.vmware.voss.service.TenantAliasService;
import com.vmware.voss.service.TenantService;
import com.vmware.voss.service.UserExchangeService;
import com.vmware.voss.service.UserService;
import com.vmware.voss.service.async.AsyncTasks;
import com.vmware.voss.service.impl.task.VCloudTaskBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Spring service bean; collaborators are field-injected, while the token, current user and role,
 * current tenant id, appEnv, platformBeanFactory and getCredential come from VmServiceBase.
 */
@Service
public class UserServiceImpl extends VmServiceBase implements UserService {

    /**
     * Filled in getCurrentUser with storage tenant id, user name and user id in that order, e.g.
     * tenant "123", name "bob", id "u1" gives "arn:aws:iam::123:user/bob/u1".
     */
    private static final String IAM_USER_ARN = "arn:aws:iam::%s:user/%s/%s";
    /**
     * Root ARN of the storage tenant; only its storage tenant id is substituted.
     */
    private static final String IAM_ROOT_ARN = "arn:aws:iam::%s:root";
    /**
     * Message of the HTTP 202 OssException raised by ActivateRegion when the tenant has no active
     * region yet.
     */
    private static final String WAIT_FOR_AUTO_ONBOARD = "Request accepted, pending auto activation.";

    private static final Logger logger = LoggerFactory.getLogger(UserServiceImpl.class);

    @Autowired
    TenantAliasService aliasService;

    @Autowired
    TenantService tenantService;

    @Autowired
    RegionMgmtService regionMgmtService;

    @Autowired
    PlatformService platformService;

    @Autowired
    private UserExchangeService userExchangeService;

    @Autowired
    TaskService taskService;

    @Autowired
    CommonHandler handler;

    @Autowired
    ObjectHandler objectHandler;

    /**
     * Same type as aliasService; this one is handed to the bucket sync action, while aliasService
     * resolves alias ids for usage.
     */
    @Autowired
    TenantAliasService tenantAliasService;

    @Autowired
    private OseInternalClientFacotry oseInternalClientFacotry;

    @Autowired
    S3CredentialServiceHelper s3CredentialServiceHelper;

    @Autowired
    CredentialService credentialService;

    @Autowired
    private BucketInfoRepository bucketInfoRepository;

    /**
     * Read by getUsers to prefer a stored primary canonical id over asking the platform.
     */
    @Autowired
    PlatformUserMappingRepository mappingRepository;

    @Override
    public Page<TenantUser> getUsers(String tenantId, boolean includeUsage, ListUsersOptions options) {
        // Usage is restricted to tenant admins and is checked before any listing, so a refused
        // call makes no remote requests.
        if (includeUsage && TenantUser.Role.TENANT_ADMIN != getCurrentUserRole()) {
            throw new com.vmware.voss.error.ForbiddenException(
                "USER_USAGE_PERMISSION_DENIED");
        }
        // List and set usage
        EndpointService endpointService = getEndpointService();
        // Listing uses the caller's token, and the options carry paging and filtering through
        // unchanged.
        Page<TenantUser> users = endpointService.listUsers(getToken(), options);
        users.getItems().forEach((user) -> {
            // set storage canonical user id
            try {
                // Looks up the primary mapping for this tenant, user and current platform; a
                // present mapping with a non-null canonical id wins, otherwise the platform is
                // asked with the flag set to false.
                Optional<PlatformUserMapping> mapping = mappingRepository.
                    findPrimaryByTenantIdAndUserIdAndPlatform(tenantId, user.getId(), ContextHolder.getPlatformName());
                String canonicalId;
                if (mapping.isPresent() && mapping.get().getPlatformCanonicalId() != null) {
                    canonicalId = mapping.get().getPlatformCanonicalId();
                } else {
                    canonicalId = platformService.getCanonicalUserId(tenantId, user.getName(), false);
                }
                user.setStorageCanonicalId(canonicalId);
            } catch (Exception e) {
                // A failed lookup is only logged, so that user is left without a canonical id and
                // the rest of the page is still processed.
                logger.warn(MessageBundle.INSTANCE.get("ERROR_GET_USER_CAN_ID", user.getName(), tenantId), e);
            }
            // Counts mapped storage users by the tenant id carried on the listed user, not by the
            // tenantId argument.
            user.setMappedS3UserCount(userExchangeService.getUserMappingsByUsername(user.getTenant().getId(), user.getName()).size());
        });
        // Usage is aggregated only when requested and the page has items, keyed by the tenant
        // alias id rather than the raw tenant id.
        if (includeUsage && CollectionUtils.isNotEmpty(users.getItems())) {
            String tenantAliasId = aliasService.getTenantAliasId(tenantId);
            Map<String, CommonUsage> usageMap = buildUserUsageMap(tenantAliasId, users);
            users.getItems().forEach(t -> {
                // Matching is by user name; users without a summary row get a zero USER usage, so
                // every listed user ends up with a usage object.
                if (usageMap.containsKey(t.getName())) {
                    t.setUsage(usageMap.get(t.getName()));
                } else {
                    // Set 0 if not recorded.
                    t.setUsage(CommonUsage.fromZero(UsageScope.USER));
                }
            });
        }
        // hide some info
        if (TenantUser.Role.TENANT_USER == getCurrentUserRole()) {
            // Hide other user's role/capabilities info.
            users.getItems().forEach(this::removeUserAdvancedInfo);
        }
        // Set current user's role
        for (TenantUser tenantUser : users.getItems()) {
            // Runs after the hiding step, so a tenant user's own entry gets its role back; the
            // loop stops at the first id match.
            if (tenantUser.getId().equals(super.getCurrentUser().getId())) {
                tenantUser.setRole(getCurrentUserRole());
                break;
            }
        }
        return users;
    }

    @Override
    public TenantUser getUser(String tenantId, String name) {
        // The user is resolved by name with the caller's token, not by the tenantId argument.
        EndpointService endpointService = getEndpointService();
        TenantUser user = endpointService.getUserByName(getToken(), name);
        // A null result from the endpoint becomes USER_NOT_FOUND with the requested name.
        if (user == null) {
            throw new com.vmware.voss.error.NotFoundException(
                "USER_NOT_FOUND", name);
        }
        // A non-admin looking at someone else gets the stripped record with no usage; an admin, or
        // anyone reading their own record, gets usage computed for the user bound to tenantId.
        if (TenantUser.Role.TENANT_ADMIN != getCurrentUserRole()
            && !getCurrentUser().getName().equals(name)) {
            // Hide other user's role/capabilities info.
            removeUserAdvancedInfo(user);
        } else {
            // Set usage
            user.setUsage(platformService.getUserUsage(user.withTenant(Tenant.fromId(tenantId))));
        }
        return user;
    }

    @Override
    public TenantUser getCurrentUser() {
        // The base-class user is modified in place below and returned, with ARNs and regions
        // added.
        TenantUser user = super.getCurrentUser();
        // Construct resource arn
        if (PlatformType.AMAZON == ContextHolder.getPlatformType()
            && CollectionUtils.isEmpty(user.getPolicyArns())) {
            // Runs only on the Amazon platform and only when the ARN list is empty, so a list that
            // already has entries is left as it is; the user ARN is added before the root ARN.
            user.getPolicyArns().add(String.format(IAM_USER_ARN, user.getStorageTenantId(), user.getName(), user.getId()));
            user.getPolicyArns().add(String.format(IAM_ROOT_ARN, user.getStorageTenantId()));
        }
        // Region handling applies only to tenant admins and tenant users; any other role is
        // returned without active regions.
        if(user.getRole() == TenantUser.Role.TENANT_ADMIN ||
            user.getRole() == TenantUser.Role.TENANT_USER){
            // Fetches the tenant's region view with the ALWAYS sync option and a null first
            // argument.
            RegionTenant regionTenant =
                    tenantService.getRegionTenant(null, user.getTenant().getId(), TenantService.TenantSyncOption.ALWAYS, false);
            if (CollectionUtils.isNotEmpty(regionTenant.getRegionsToActivate())) {
                // Pending activations are handled first; this can throw 202 and stop the login
                // before regions are filled.
                ActivateRegion(regionTenant);
            }
            // May throw Forbidden when no region is usable, so a returned user always has at least
            // one active region.
            fillActiveRegions(user, regionTenant);
        }
        return user;
    }

    private void ActivateRegion(RegionTenant regionTenant) {
        // Keeps the known region endpoints whose region name equals the name of some pending
        // activation.
        List<RegionEndpoint> regionsToActivate = regionMgmtService.getRegionEndpoints().stream()
                .filter(regionEndpoint -> regionTenant.getRegionsToActivate().stream()
                        .anyMatch(regionActivation -> regionActivation.getName().equals(regionEndpoint.getRegion())))
                .collect(Collectors.toList());

        // The local region is onboarded in-process only if it is among the pending ones; otherwise
        // null is passed as the local result.
        Tenant localResult = regionsToActivate.stream()
                .anyMatch(regionEndpoint -> regionEndpoint.getRegion().equals(appEnv.getRegion()))
                ? tenantService.createAutoOnboardAction(regionTenant.getId())
                : null;

        // Each selected remote region is told through a strict internal client, using the session
        // token, to update the tenant's activation status.
        regionMgmtService.unionResultsFromRegions(localResult, regionsToActivate,
                (authContext, regionEndpoint) -> {
                    return oseInternalClientFacotry.getOseInternalStrictClient(regionEndpoint.getEndpoint(),
                            authContext.sessionToken).updateTenantActivationStatus(regionTenant.getId());
                });

        // Checks the active regions on the regionTenant passed in; when there are none the request
        // answers 202 with the pending-activation message.
        if (CollectionUtils.isEmpty(regionTenant.getActiveRegions())) {
            throw new OssException(HttpStatus.ACCEPTED, WAIT_FOR_AUTO_ONBOARD);
        }
    }

    private void fillActiveRegions(TenantUser user, RegionTenant regionTenant) {
        // Site ids where the user has associated orgs; an activation on one of these sites counts
        // as reachable besides the local site.
        Set<String> sitesWithAssociatedOrgs = user.getAssociatedOrgs().stream()
                .map(AssociatedOrg::getSiteId).collect(Collectors.toSet());

        List<RegionActivation> regionActivations = regionTenant.getActiveRegions().stream()
                .filter(regionActivation -> {
                    // A pose-as user outside a solution org also needs FULL_PERMISSION on the
                    // activation; every other user needs only the site match.
                    if (user.isPoseAsUser() && !user.getTenant().getSolutionOrg()) {
                        return isLocalSiteOrHasAssociatedOrg(regionActivation, user.getSite().getId(), sitesWithAssociatedOrgs)
                                && regionActivation.getPoseAsPermission().equals(TenantSetting.PoseAsPermission.FULL_PERMISSION);
                    } else return isLocalSiteOrHasAssociatedOrg(regionActivation, user.getSite().getId(), sitesWithAssociatedOrgs);
                })
                .map(regionActivation -> regionActivation.withBucketCount(null)
                        .withObjectCount(null)
                        .withUsedBytes(null)
                        .withLogoUri(null)
                        .withStorageClasses(null)
                        // remove version
                        .withVersion(null))
                .collect(Collectors.toList());

        String localRegion = appEnv.getRegion();

        user.withActiveRegions(regionActivations);
        user.withCurrentRegion(localRegion);

        // force to login on the right current region
        if (CollectionUtils.isEmpty(regionActivations)) {
            // No usable region is reported as the tenant being disabled; the tenant name falls
            // back to an empty string when the user has no tenant.
            throw new ForbiddenException("FORBIDDEN_DUE_TO_TENANT_STATE", user.getTenant() == null ? "" : user.getTenant().getName(), "disabled");
        } else if (regionActivations.stream().noneMatch(rc -> localRegion.equals(rc.getName()))) {
            // Local region not among the usable ones, e.g. active [r1, r2] with local r3: storage
            // identity, capabilities and subordinate roles are cleared so nothing from this region
            // is used, while the region list still tells the client where to log in.
            user.setStorageTenantId(null);
            user.setStorageUserId(null);
            user.setStorageCanonicalId(null);
            user.setUserCapabilities(null);
            user.setSubordinateRoles(null);
        }
    }

    private static boolean isLocalSiteOrHasAssociatedOrg(RegionActivation regionActivation, String localSiteId, Set<String> sitesWithAssociatedOrgs) {
        // StringUtils.equals also matches when both site ids are null.
        return StringUtils.equals(regionActivation.getSiteId(), localSiteId) || sitesWithAssociatedOrgs.contains(regionActivation.getSiteId());
    }

    @Override
    public String getCanonicalUserId(String tenantId, String userName) {
        // Only the caller's own tenant may be queried; any other tenant id is refused before the
        // platform is called.
        if (!tenantId.equals(getCurrentTenantId())) {
            throw new ForbiddenException(
                "ERROR_ACROSS_TENANT");
        }
        // Unlike getUsers, this lookup passes true as the flag, and a blank result is reported as
        // not found.
        String id = platformService.getCanonicalUserId(tenantId, userName, true);
        if (StringUtils.isBlank(id)) {
            throw new NotFoundException(
                "ERROR_NO_SUCH_TENANT_USER", userName, tenantId);
        }
        return id;
    }

    private Map<String, CommonUsage> buildUserUsageMap(String tenantId,
                                                       Page<TenantUser> users) {
        // Maps user name to usage; it is empty when the repository returns null, so every user
        // then gets zero usage.
        Map<String, CommonUsage> usageMap = new HashMap<>();
        // One summary query covers all names on the page; the first column of each row is the user
        // name key and the whole row is handed to CommonUsage.fromRaw, so a later row with the
        // same name replaces an earlier one.
        List<Object[]> raw = bucketInfoRepository.summarizeByTenantUser(tenantId,
            users.getItems().stream().map(TenantUser::getName).collect(Collectors.toList()));
        if (raw != null) {
            raw.forEach(r -> {
                CommonUsage usage = usageMap.put(String.valueOf(r[0]), CommonUsage.fromRaw(UsageScope.USER, r, true));
            });
        }
        return usageMap;
    }

    // Hide some advanced user info
    private void removeUserAdvancedInfo(TenantUser u) {
        // Changes the passed object in place; getUsers sets the caller's own role again
        // afterwards.
        u.setRole(null);
        u.setUsage(null);
        u.setTenant(null);
        u.setUserCapabilities(null);
    }

    @Override
    public List<StorageUserInfo> getAvailableStorageUsers(String tenantId) {
        // Storage users are listed for the tenant treated as a VCD-sourced tenant, with the flag
        // set to true.
        List<StorageUser> storageUsers = platformService.listUsers(new Tenant(tenantId, Tenant.TenantSource.VCD), true);
        // Collects storage user ids mapped under both values of the flag, merged into one set.
        Set<String> mappedUsers = userExchangeService.getUserMappingsByTenantId(tenantId, true)
                .stream().map(m -> m.getStorageUserId()).collect(Collectors.toSet());
        // add regional mappings.
        mappedUsers.addAll(userExchangeService.getUserMappingsByTenantId(tenantId, false)
                .stream().map(m -> m.getStorageUserId()).collect(Collectors.toSet()));
        return storageUsers.stream()
                .filter(u -> mappedUsers.isEmpty() || (!mappedUsers.contains(u.getPlatformUserId()) && !u.isPoseAsUser()))
                .map(u -> {
                    StorageUserInfo storageUserInfo = new StorageUserInfo();
                    storageUserInfo.setStorageUserId(u.getPlatformUserId());
                    storageUserInfo.setCanonicalUserId(u.getCanonicalUserId());
                    storageUserInfo.setStorageTenantId(u.getPlatformTenantId());
                    return storageUserInfo;
                }).collect(Collectors.toList());
    }

    @Override
    public List<StorageUserInfo> getStorageUserMappings(String tenantId, String username) {
        List<StorageUserInfo> storageUserMapping = new ArrayList<>();
        List<UserMapping> userMappingsFromDB = userExchangeService.getUserMappingsByUsername(tenantId, username);

        // Stored mappings are returned as they are, keeping each one's default flag.
        if (CollectionUtils.isNotEmpty(userMappingsFromDB)) {
            storageUserMapping.addAll(userMappingsFromDB.stream().map(u -> {
                StorageUserInfo storageUserInfo = new StorageUserInfo();
                storageUserInfo.setStorageUserId(u.getStorageUserId());
                storageUserInfo.setCanonicalUserId(u.getCanonicalId());
                storageUserInfo.setStorageTenantId(u.getStorageTenantId());
                storageUserInfo.setDefaultMapping(u.isDefaultMapping());
                return storageUserInfo;
            }).collect(Collectors.toList()));
        } else {
            // Without stored mappings a single default entry is made up from the platform's ids,
            // with a null canonical id and the default flag set.
            String storageUserId = platformService.getStorageUserId(TenantUser.fromTenantAndName
                    (Tenant.fromId(tenantId), username));
            String storageTenantId = platformService.getStorageTenantId(Tenant.fromId(tenantId));
            storageUserMapping.add(new StorageUserInfo(storageUserId, null, storageTenantId, true));
        }
        return storageUserMapping;
    }

    @Override
    public List<StorageUserInfo> updateStorageUserMappings(String tenantId, String username, List<StorageUserInfo> userMappings) {
        // Duplicate storage user ids are refused before anything changes; two null ids also
        // collide, because HashSet holds one null.
        Set<String> uniqueIds = new HashSet<>();
        userMappings.forEach(m -> {
            if (!uniqueIds.add(m.getStorageUserId())) {
                throw new ForbiddenException("ERROR_ADD_DUPLICATE_MAPPING", username);
            }
        });
        // Local apply runs first, so a local failure stops before any remote region is called;
        // remote regions receive the list after the local step has filled in tenant ids, canonical
        // ids and default flags.
        updateRegionStorageUserMappings(tenantId,username,userMappings);
        regionMgmtService.unionResultsFromRegions(userMappings, (authContext, regionEndpoint) ->
                oseInternalClientFacotry.getOseInternalStrictClient(regionEndpoint.getEndpoint(), authContext.sessionToken)
                        .updateStorageUserMappings(tenantId, username, userMappings));
        // Returns the caller's list, changed in place by the local step.
        return userMappings;
    }

    @Override
    public List<StorageUserInfo> updateRegionStorageUserMappings(String tenantId, String username, List<StorageUserInfo> userMappings) {
        String defaultStorageUserId = platformService.getStorageUserId(TenantUser.fromTenantAndName(Tenant.fromId(tenantId), username));
        // The list must still contain the user's default storage id, so an empty list or one
        // without it is refused and the default mapping can never be removed.
        if (CollectionUtils.isEmpty(userMappings) || userMappings.stream().noneMatch(m -> m.getStorageUserId().equals(defaultStorageUserId))) {
            throw new ForbiddenException("ERROR_CANNOT_DELETE_DEFAULT_MAPPING", username);
        }
        // The storage tenant comes from the request's current tenant id, not from the tenantId
        // argument.
        String storageTenantId = platformService.getStorageTenantId(Tenant.fromId((getCurrentTenantId())));
        // Every entry is resolved on the platform before old mappings are deleted, so an unknown
        // non-default id aborts with the stored mappings untouched.
        List<StorageUser> storageUserList = userMappings.stream().map(m -> {
            StorageUser storageUser;
            if (m.getStorageUserId().equals(defaultStorageUserId)) {
                try {
                    storageUser = getFromPlatform(storageTenantId, defaultStorageUserId);
                    addAdditionalInfo(storageUser, m, true);
                } catch (NotFoundException e) {
                    logger.debug("Not found default user mapping for Cloud Director user {} in tenant {}, creating it. Caused by {}",
                            username, tenantId, e.getMessage());
                    storageUser = createDefaultMapping(tenantId, username);
                    addAdditionalInfo(storageUser, m, true);
                }
            } else {
                storageUser = getFromPlatform(storageTenantId, m.getStorageUserId());
                addAdditionalInfo(storageUser, m, false);
            }
            return storageUser;
        }).collect(Collectors.toList());

        // first delete the old customized mappings
        List<PlatformUserMapping> deletedMappings = userExchangeService.cleanCustomizedMappings(tenantId, username);
        // If mappings still exist after cleanup, their first user id is reused and the new ones
        // are added with false; otherwise the id comes from getUser and they are added with true.
        String userId;
        if (CollectionUtils.isNotEmpty(userExchangeService.getUserMappingsByUsername(tenantId, username))) {
            userId = userExchangeService.getUserMappingsByUsername(tenantId, username).get(0).getUserId();
            List<UserMapping> mappings = storageUserList.stream().map(s -> convert(s, tenantId, username, userId, s.getPlatformUserId().equals(defaultStorageUserId)))
                    .collect(Collectors.toList());
            userExchangeService.addMappingsWithDefaultSetting(mappings, false);
        } else {
            userId = getUser(tenantId, username).getId();
            List<UserMapping> mappings = storageUserList.stream().map(s -> convert(s, tenantId, username, userId, s.getPlatformUserId().equals(defaultStorageUserId)))
                    .collect(Collectors.toList());
            userExchangeService.addMappingsWithDefaultSetting(mappings, true);
        }
        // Removes credentials tied to customized mappings of this user before the cache eviction
        // below.
        s3CredentialServiceHelper.deleteByCustomizedUserMapping(username, storageTenantId, defaultStorageUserId, ContextHolder.getPlatformName());
        // clear exchange cache after update at the last
        deletedMappings.forEach(m -> clearUserExchangeCache(storageTenantId, userId, m.getPlatformUserId()));

        // The sync starts asynchronously, so this method returns before the buckets are
        // synchronized.
        syncBucketsForUser(tenantId, storageTenantId, username, userId, userMappings);

        return userMappings;
    }

    private StorageUser createDefaultMapping(String tenantId, String username) {
        // Throws NotFound before any platform change if the tenant user does not exist.
        TenantUser tenantUser = getUser(tenantId, username);
        try {
            // The storage user is created first and then recorded as the default mapping; any
            // failure is logged and rethrown unchanged.
            StorageUser storageUser = platformService.createUser(tenantUser);
            logger.debug("Storage user with id {} for Cloud Direct user {} in tenant {} has been created.",
                    storageUser.getPlatformUserId(), username, tenantId);
            userExchangeService.addUserMapping(convert(storageUser, tenantId, username, tenantUser.getId(), true));
            logger.debug("Add default user mapping for user {} in tenant {}.", username, tenantId);
            return storageUser;
        } catch (Exception e) {
            logger.error("Failed to create default user mapping for user {} in tenant {}.", username, tenantId);
            throw e;
        }
    }

    private StorageUser getFromPlatform(String storageTenantId, String storageUserId) {
        // A null from the platform becomes ERROR_STORAGE_USER_NOT_FOUND with both ids.
        StorageUser storageUser = platformService.getUser(storageTenantId, storageUserId);
        if (storageUser == null) {
            throw new NotFoundException("ERROR_STORAGE_USER_NOT_FOUND", storageUserId, storageTenantId);
        }
        return storageUser;
    }

    private void addAdditionalInfo(StorageUser storageUser, StorageUserInfo storageUserInfo, boolean defaultMapping) {
        // Writes into the caller's request entry, which is how the returned list gains tenant id,
        // canonical id and default flag.
        storageUserInfo.setStorageTenantId(storageUser.getPlatformTenantId());
        storageUserInfo.setCanonicalUserId(storageUser.getCanonicalUserId());
        storageUserInfo.setDefaultMapping(defaultMapping);
    }

    private UserMapping convert(StorageUser storageUser, String tenantId, String username, String userId, boolean defaultMapping) {
        // The platform name is taken from the current request context, so mappings belong to the
        // platform in use.
        return new UserMapping(tenantId, username, userId, ContextHolder.getPlatformName(),
                storageUser.getPlatformTenantId(), storageUser.getPlatformUserId(), storageUser.getCanonicalUserId(), defaultMapping);
    }

    private void clearUserExchangeCache(String storageTenantId, String vcdUserId, String storageUserId) {
        // Builds a lookup key object holding only the user id and the storage tenant and user ids.
        TenantUser user = new TenantUser();
        user.setId(vcdUserId);
        user.setStorageTenantId(storageTenantId);
        user.setStorageUserId(storageUserId);
        // Eviction is chosen by platform type; any other type evicts nothing.
        if (ContextHolder.getPlatformType() == PlatformType.CLOUDIAN) {
            OssCaches.getInstance().removeCloudianUserCredential(user);
        } else if (ContextHolder.getPlatformType() == PlatformType.ECS) {
            OssCaches.getInstance().removeEcsUserCredential(user.getId(), user.getStorageUserId());
        } else if (ContextHolder.getPlatformType() == PlatformType.AMAZON) {
            OssCaches.getInstance().removeAmazonUserCredential(user.getName(), user.getStorageUserId(), user.getPairedAccessKey());
        } else if (ContextHolder.getPlatformType() == PlatformType.OSIS) {
            OssCaches.getInstance().removeOsisUserCredential(user);
        }
    }

    private void syncBucketsForUser(String tenantId, String storageTenantId, String username, String userId, List<StorageUserInfo> userMappings) {
        // Creates the task record that the asynchronous action reports progress to.
        Task task = new VCloudTaskBuilder().createSyncBucketForUserTask(tenantId, username);
        List<StorageUserCredential> credentials = new ArrayList<>();
        // One credential per requested mapping, all sharing the same user id and storage tenant,
        // e.g. two mappings give two credentials differing only in platform user id.
        userMappings.forEach(m -> {
            StorageUserCredential credential = new StorageUserCredential(tenantId, username);
            credential.setUserId(userId);
            credential.setPlatformUserId(m.getStorageUserId());
            credential.setPlatformTenantId(storageTenantId);
            credentials.add(credential);
        });
        // Runs the sync in the background with the current credential, tagged with the label
        // "update_s3_user_mappings".
        AsyncTasks.run(new AsyncTasks.AsyncTask(new SyncBucketsForUserAction(new CommonActionRequest(getCredential(),
                handler, tenantAliasService, platformBeanFactory),
                objectHandler, credentialService, task, taskService, tenantId, storageTenantId, username, userId, credentials,
                "update_s3_user_mappings")));
    }
}
