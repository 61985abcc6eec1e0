/*
 * Adapts the admin-client contract to an OSIS platform, and is registered through the OSIS
 * platform condition. Almost every call is passed to the injected OsisClient. Around those calls
 * it adds in-memory filtering and paging of tenants, get-or-create flows for users and S3
 * credentials, console URL lookups that swallow errors, and assembly of a PlatformInfo. The class
 * keeps no mutable state of its own. Whenever platform settings are read from AppEnv, the first
 * configured OSIS platform entry is used.
 */
package com.vmware.voss.client.impl;

import com.vmware.voss.AppEnv;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.client.AdminClient;
import com.vmware.voss.client.util.AdminClientUtils;
import com.vmware.voss.model.CommonUsage;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.PlatformInfo;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.BucketList;
import com.vmware.voss.model.internal.ExtensionPlatformInfo;
import com.vmware.voss.model.internal.StorageTenant;
import com.vmware.voss.model.internal.StorageUser;
import com.vmware.voss.param.PageBuilder;
import com.vmware.voss.service.PlatformHealthService;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnPlatform(platforms = PlatformType.OSIS, type = AdminClient.class)
public class OsisAdminClient implements AdminClient {

    private static final Logger logger = LoggerFactory.getLogger(OsisAdminClient.class);

    @Autowired
    private AppEnv appEnv;
    @Autowired
    private OsisClient osisClient;

    public List<StorageTenant> listTenants() {
        return osisClient.getTenants();
    }

    /**
     * Every tenant is fetched and then filtered locally, so the cost grows with the full tenant
     * count on each call. The total is the size of the whole filtered list, not of the page
     * returned after offset and limit.
     */
    public Page<StorageTenant> getStorageTenants(long offset, long limit, String filter) {
        List<StorageTenant> storageTenants = listTenants().stream()
                .filter(t -> AdminClientUtils.filter(filter, (t))).collect(
                        Collectors.toList());
        long total = storageTenants.size();
        return new PageBuilder(storageTenants, offset, limit, true).total(total)
                .build();
    }

    public boolean hasTenant(String storageTenantId) {
        return osisClient.hasTenant(storageTenantId);
    }

    public StorageTenant getTenant(String storageTenantId) {
        return osisClient.getTenant(storageTenantId);
    }

    /**
     * Only the first mapped id from the set is sent. If the set is empty, iterator().next() throws
     * NoSuchElementException before any remote call is made.
     */
    public StorageTenant createTenant(StorageTenant storageTenant) {
        // The storage tenant is expected to be mapped to at least one CD tenant
        return osisClient.createTenant(storageTenant.getGroupName(),
                storageTenant.getMappedTenantIds().iterator().next());
    }

    @Override
    public StorageTenant updateTenant(StorageTenant storageTenant) {
        return osisClient.updateTenant(storageTenant);
    }

    public boolean deleteTenant(String storageTenantId) {
        return osisClient.deleteTenant(storageTenantId, false);
    }

    /**
     * Existence is checked by the tenant's group id. A create is issued only when that lookup
     * reports no tenant.
     */
    @Override
    public StorageTenant createOrUpdateTenant(StorageTenant storageTenant, boolean enabled) {
        if (!hasTenant(storageTenant.getGroupId())) {
            return createTenant(storageTenant);
        } else {
            // an existing tenant is returned unchanged
            return storageTenant;
        }
    }

    /**
     * When activeOnly is false, every user is kept. When it is true, only users whose isActive()
     * returns true remain.
     */
    public List<StorageUser> listUsers(String storageTenantId, boolean activeOnly) {
        return osisClient.getUsers(storageTenantId).stream()
                .filter(u -> !activeOnly || u.isActive()).collect(Collectors.toList());
    }

    public boolean hasUser(String storageTenantId, String storageUserId) {
        return osisClient.hasUser(storageTenantId, storageUserId);
    }

    public StorageUser getUser(String storageTenantId, String storageUserId) {
        return osisClient.getUser(storageTenantId, storageUserId);
    }

    public StorageUser getUser(String canonicalUserId) {
        return osisClient.getUser(canonicalUserId);
    }

    /**
     * The target tenant is resolved from the user's own tenant id through getTenantByCdTenantId.
     * The user is then created under that tenant's group id, not under the id passed in.
     */
    public StorageUser createUser(StorageUser storageUser, String storageTenantId,
                                  String storageUserId) {
        StorageTenant storageTenant = osisClient.getTenantByCdTenantId(storageUser.getTenantId());
        return osisClient.createUser(storageTenant.getGroupId(), storageUser);
    }

    /**
     * A newly created user is always enabled straight after creation, and an existing inactive
     * user is re-enabled. The object returned is the one captured before enableUser runs and is
     * not read again, so its active flag may show the state from before enabling.
     */
    public StorageUser getOrCreateUser(String storageTenantId, String storageUserId,
                                       TenantUser.Role userRole) {
        StorageUser storageUser;
        if (!hasUser(storageTenantId, storageUserId)) {
            storageUser = createUser(new StorageUser(storageTenantId, storageUserId, userRole),
                    storageTenantId, storageUserId);
            enableUser(storageTenantId, storageUserId);
        } else {
            storageUser = getUser(storageTenantId, storageUserId);
            if (!storageUser.isActive()) {
                enableUser(storageTenantId, storageUserId);
            }
        }
        return storageUser;
    }

    public boolean enableUser(String storageTenantId, String storageUserId) {
        return osisClient.enableUser(storageTenantId, storageUserId);
    }

    public boolean disableUser(String storageTenantId, String storageUserId) {
        return osisClient.disableUser(storageTenantId, storageUserId);
    }

    public boolean deleteUser(String storageTenantId, String storageUserId, boolean purgeData) {
        return osisClient.deleteUser(storageTenantId, storageUserId, purgeData);
    }

    /**
     * Returns null when the user lookup yields null, instead of failing on the missing user.
     */
    public String getCanonicalUserId(String storageTenantId, String storageUserId) {
        StorageUser user = getUser(storageTenantId, storageUserId);
        return user == null ? null : user.getCanonicalUserId();
    }

    public List<S3Credential> listUserS3Credentials(String storageTenantId, String storageUserId,
                                                    S3Credential.S3CredentialType type) {
        return osisClient.getS3Credentials(storageTenantId, storageUserId, true);
    }

    /**
     * Blank tenant or user ids short-circuit to null and no remote call is made. Otherwise an
     * existing usable credential is reused, and a new one is created only when none qualifies.
     */
    public S3Credential getOrCreateS3Credential(String storageTenantId,
                                                String storageUserId) {
        if (StringUtils.isBlank(storageTenantId)
                || StringUtils.isBlank(storageUserId)) {
            logger.debug("Invalid storage tenant ID {} and user ID {} for S3 credential",
                    storageTenantId, storageUserId);
            return null;
        }

        List<S3Credential> s3Credentials = listUserS3Credentials(storageTenantId, storageUserId,
                S3Credential.S3CredentialType.USER);
        Optional<S3Credential> cred = s3Credentials.stream()
                .filter(s3Credential -> s3Credential.isActive() == null || s3Credential.isActive())
                .findFirst();
        return cred.orElseGet(() -> createUserS3Credential(storageTenantId, storageUserId));
    }

    @Override
    public S3Credential getUserS3Credential(String accessKey) {
        return osisClient.getS3CredentialByAccessKey(accessKey);
    }

    public S3Credential createUserS3Credential(String storageTenantId, String storageUserId) {
        return osisClient.createUserS3Credential(storageTenantId, storageUserId);
    }

    @Override
    public S3Credential enableUserS3Credential(String accessKey) {
        // The tenant and user are passed as null here and in the disable call, so the credential
        // is identified by its access key alone.
        return osisClient.activateS3Credential(null, null, accessKey);
    }

    @Override
    public S3Credential disableUserS3Credential(String accessKey) {
        return osisClient.deactivateS3Credential(null, null, accessKey);
    }

    @Override
    public boolean removeUserS3Credential(String storageTenantId, String storageUserId, String accessKey) {
        return osisClient.deleteS3Credential(storageTenantId, storageUserId, accessKey);
    }

    /**
     * Any exception from the lookup is logged at debug level and turned into an empty string, so
     * callers never see a failure from this method.
     */
    public String getProviderConsoleSsoUrl(String lang) {
        String consoleUrl = "";
        try {
            consoleUrl = osisClient.getProviderConsoleUrl(lang);
        } catch (Exception e) {
            logger.debug("Failed to get platform console URL");
        }
        return consoleUrl;
    }

    /**
     * The same error handling applies as for the provider console URL. A failed lookup returns ""
     * rather than throwing.
     */
    public String getConsoleGroupSearchUrl(String storageTenantId) {
        String consoleUrl = "";
        try {
            consoleUrl = osisClient.getTenantConsoleUrl(storageTenantId, null);
        } catch (Exception e) {
            logger.debug("Failed to get tenant console URL for storage tenant {}", storageTenantId);
        }
        return consoleUrl;
    }

    public List<String> getRegions() {
        return osisClient.getInfo().getRegions();
    }

    public CommonUsage getStorageTenantUsage(String storageTenantId) {
        return osisClient.getTenantUsage(storageTenantId);
    }

    public CommonUsage getUserUsage(String storageTenantId, String storageUserId) {
        return osisClient.getUserUsage(storageTenantId, storageUserId);
    }

    /**
     * Lists with null or empty bucket collections are dropped before mapping. Collectors.toMap
     * throws IllegalStateException if two remaining lists share a user id.
     */
    public Map<String, List<BucketList.BucketMeta>> listAllBuckets(String storageTenantId) {
        List<BucketList> bucketLists = osisClient.getBucketLists(storageTenantId);
        return bucketLists.stream()
                .filter(bucketList -> CollectionUtils.isNotEmpty(bucketList.getBuckets()))
                .collect(Collectors.toMap(BucketList::getUserId, BucketList::getBuckets));
    }

    @Override
    public boolean isAllUsers(String storageUserId) {
        return AdminClientUtils.equalsToAllUsers(storageUserId);
    }

    @Override
    public String getAllUsers() {
        // This wildcard value is the counterpart of the isAllUsers check above.
        return "*";
    }

    /**
     * Unlike the three-argument createUser, this overload skips the tenant lookup and uses the
     * user's platform tenant id directly.
     */
    public StorageUser createUser(StorageUser user) {
        return osisClient.createUser(user.getPlatformTenantId(), user);
    }

    public CommonUsage getProviderUsage() {
        return osisClient.getGlobalUsage();
    }

    /**
     * The account id and display name come from configuration for the first OSIS platform.
     * Version, logo, storage classes and regions come from the platform's info endpoint.
     */
    public PlatformInfo getPlatformInfo(PlatformHealthService healthService) {
        PlatformInfo platformInfo = new PlatformInfo();
        ExtensionPlatformInfo extensionPlatformInfo = osisClient.getInfo();

        platformInfo.setAccountId(appEnv.getOsisPlatformAdminUsername(
                appEnv.getOsisPlatforms().get(0)));
        platformInfo.setName(PlatformType.getOsisQualifiedName(
                appEnv.getOsisPlatforms().get(0)));
        platformInfo.setVersion(extensionPlatformInfo.getPlatformVersion());
        platformInfo.setLogoUri(extensionPlatformInfo.getLogoUri());
        platformInfo.setStorageClasses(extensionPlatformInfo.getStorageClasses());
        platformInfo.setRegions(extensionPlatformInfo.getRegions());
        // Services are added before the health check, so the health service sees the fully
        // populated info.
        customizePlatformInfo(platformInfo);

        // When healthService is null, the health check is skipped and the health field is left
        // unset.
        if (healthService != null) {
            platformInfo.setHealth(healthService.checkHealth(platformInfo));
        }
        return platformInfo;
    }

    /**
     * All three service entries use the first configured OSIS platform. The console entry is
     * requested with a null language and may be an empty string if that lookup failed.
     */
    public void customizePlatformInfo(PlatformInfo platformInfo) {
        platformInfo.addServices(PlatformInfo.ServiceType.S3,
                appEnv.getOsisPlatformS3Endpoint(appEnv.getOsisPlatforms().get(0)));
        platformInfo.addServices(PlatformInfo.ServiceType.ADMINISTRATION,
                appEnv.getOsisPlatformAdminEndpoint(appEnv.getOsisPlatforms().get(0)));
        platformInfo.addServices(PlatformInfo.ServiceType.MANAGEMENT_CONSOLE,
                getProviderConsoleSsoUrl(null));
    }
}
