/*
 * Declares the operations a storage platform backend offers: capabilities and paged platform
 * listing, tenant and user lifecycle, S3 credential management, usage reporting, alias and id
 * translation, anonymous-identity checks, region listing and platform info. Callers pass Tenant,
 * TenantUser or string ids, and lookups and mutations hand back the internal StorageTenant and
 * StorageUser models. The interface holds no state and sets no call order.
 */
package com.vmware.voss.service;

import com.vmware.voss.PlatformType;
import com.vmware.voss.model.CommonUsage;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.Platform;
import com.vmware.voss.model.PlatformInfo;
import com.vmware.voss.model.PlatformsCaps;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.VisibleTenants;
import com.vmware.voss.model.internal.StorageTenant;
import com.vmware.voss.model.internal.StorageUser;

import java.util.List;
import java.util.Set;

public interface PlatformService {

    PlatformsCaps getPlatformsCaps();

    /**
     * Returns one Page of Platform entries chosen by page number and page size, with a platform
     * name as a further argument.
     */
    Page<Platform> getPlatforms(long pageNumber, long pageSize, String platformName);

	S3Credential getOrCreateS3Credential(Tenant tenant, TenantUser user);

    StorageTenant getStorageTenant(Tenant tenant);

    void validateAccountReady(String tenant);

    List<StorageTenant> listStorageTenants();

    boolean hasTenant(Tenant tenant);

    StorageTenant updateTenant(Tenant tenant);

    boolean hasAlias(String alias, String tenant);

    Set<VisibleTenants> getTenantIdsByAlias(String alias);

    Set<String> getAllTenantAlias();

    boolean deleteTenant(Tenant tenant);

    List<StorageUser> listUsers(Tenant tenant, boolean prefix);

    StorageUser getUser(TenantUser user);

    StorageTenant createOrUpdateTenant(Tenant tenant, boolean multiRegionCall);

    /**
     * The three getUser overloads find a StorageUser by a TenantUser, by a single storage user id,
     * or by a canonical user id together with a tenant id.
     */
    StorageUser getUser(String storageUserId);

    StorageUser getUser(String canonicalUserId, String tenantId);

    StorageUser createUser(TenantUser user);

    boolean enableUser(TenantUser user);

    boolean disableUser(TenantUser user);

    boolean deleteUser(TenantUser user, boolean force);

    List<S3Credential> listUserS3Credentials(TenantUser user, S3Credential.S3CredentialType type);

    S3Credential createUserS3Credential(TenantUser user);

    void removeUserS3Credential(TenantUser user, String accessKey);

    CommonUsage getUserUsage(TenantUser tenant);

    CommonUsage getTenantUsage(Tenant tenant);

    String getUserAlias(final String userId, final String username, final String apiKey);

    String getUsernameByAlias(final String alias, final String tenantName);

    String getStorageUserId(TenantUser user);

    List<String> getAllStorageUserIds(TenantUser user);

    boolean hasUser(TenantUser user);

    String getStorageTenantId(Tenant tenant);

    boolean isBucketLoggingUser(String canonicalId);

    String getAnonymousId();

    String getAnonymousName();

    boolean isAnonymousId(String userId);

    /**
     * The skipUserValidation flag taken here shares its name with the skipUserValidation query
     * below, which answers from a canonical id and a tenant id.
     */
    String getCanonicalUserId(String tenantId, String userId, boolean skipUserValidation);

    String getRemoteUserId(TenantUser user, String regionName);

    boolean skipUserValidation(String canonicalId, String tenantId);

    String getUsername(String canonicalId, String tenantId);

    String getPlatformName(PlatformType type);

    /**
     * Takes a PlatformHealthService, whose checkHealth accepts a PlatformInfo, so an
     * implementation can consult health while building the result.
     */
    PlatformInfo getPlatformInfo(PlatformHealthService healthService);

    List<String> getRegions();

    boolean isPrincipalForbidden();
    
    boolean isIam();
}
