/*
 * Converts between the OSIS client model and the service's own model: tenants, users, roles, S3
 * credentials, capabilities, platform information, usage and bucket metadata. Each converter is a
 * stateless static method, and most return null for null input instead of throwing. A fixed table,
 * filled once in the static block, maps an OSIS API code to the service API codes it covers, and a
 * small helper turns a possibly null collection into a stream.
 */
package com.vmware.voss.utils;

import com.vmware.voss.client.model.Information;
import com.vmware.voss.client.model.OsisBucketMeta;
import com.vmware.voss.client.model.OsisS3Capabilities;
import com.vmware.voss.client.model.OsisS3CapabilitiesExclusions;
import com.vmware.voss.client.model.OsisS3Credential;
import com.vmware.voss.client.model.OsisTenant;
import com.vmware.voss.client.model.OsisUsage;
import com.vmware.voss.client.model.OsisUser;
import com.vmware.voss.client.model.OsisUser.RoleEnum;
import com.vmware.voss.model.CommonUsage;
import com.vmware.voss.model.PlatformsCaps;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.TenantUser.Role;
import com.vmware.voss.model.UsageScope;
import com.vmware.voss.model.internal.BucketList;
import com.vmware.voss.model.internal.ExtensionPlatformInfo;
import com.vmware.voss.model.internal.ExtensionPlatformInfo.ExtensionPlatformAuthMode;
import com.vmware.voss.model.internal.ExtensionPlatformInfo.ExtensionPlatformStatus;
import com.vmware.voss.model.internal.StorageTenant;
import com.vmware.voss.model.internal.StorageUser;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public final class OsisUtil {

    private OsisUtil() {
    }

    /**
     * Filled only in the static initializer and never changed later; each value list comes from
     * Arrays.asList and is fixed-size.
     */
    private static final Map<String, List<String>> osisToOseApiCode = new HashMap<>();

    static {
        osisToOseApiCode.put("getTenant", Arrays.asList("list_current_associated_tenants"));
        osisToOseApiCode.put("updateCredentialStatus", Arrays.asList("update_s3_credential"));
        osisToOseApiCode.put("deleteCredential", Arrays.asList("remove_s3_credential"));
        osisToOseApiCode.put("getUsage", Arrays.asList("get_tenant_usage", "get_user_usage", "get_aggregated_usage"));
        osisToOseApiCode.put("getConsole", Arrays.asList("get_admin_console", "get_group_console"));
        osisToOseApiCode.put("getBucketLoggingId", Arrays.asList("s3_get_bucket_logging"));
    }

    /**
     * An unknown or null code yields an empty list; a known code returns the shared list from the
     * table itself, so callers must not modify it.
     */
    public static List<String> getMappedOseApiCode(final String osisApiCode) {
        if (osisToOseApiCode.containsKey(osisApiCode)) {
            return osisToOseApiCode.get(osisApiCode);
        }
        return Collections.emptyList();
    }

    public static StorageTenant toStorageTenant(final OsisTenant osisTenant) {
        if (osisTenant == null) {
            return null;
        }
        final StorageTenant storageTenant = new StorageTenant();
        // A missing active flag counts as active; the flag is stored as the string "true" or
        // "false", which toOsisTenant parses back.
        storageTenant.setActive(Boolean.toString(
                osisTenant.getActive() == null || osisTenant.getActive()));
        storageTenant.setGroupId(osisTenant.getTenantId());
        storageTenant.setGroupName(osisTenant.getName());
        // Null linked tenant ids add nothing, leaving the tenant's mapped ids as they were.
        storageTenant.getMappedTenantIds().addAll(
                Optional.ofNullable(osisTenant.getCdTenantIds()).orElse(Collections.emptyList()));
        return storageTenant;
    }

    public static OsisTenant toOsisTenant(final StorageTenant storageTenant) {
        if (storageTenant == null) {
            return null;
        }
        return new OsisTenant()
                .name(storageTenant.getGroupName())
                .tenantId(storageTenant.getGroupId())
                .active(Boolean.parseBoolean(storageTenant.getActive()))
                .cdTenantIds(new ArrayList<>(storageTenant.getMappedTenantIds()));
    }

    public static StorageUser toStorageUser(final OsisUser osisUser) {
        if (osisUser == null) {
            return null;
        }
        final StorageUser storageUser = new StorageUser();
        // The cd fields of the OSIS user hold this service's tenant and user ids, while tenantId
        // and userId hold the platform's own ids.
        storageUser.setTenantId(osisUser.getCdTenantId());
        storageUser.setUserId(osisUser.getCdUserId());
        storageUser.setPlatformTenantId(osisUser.getTenantId());
        storageUser.setPlatformUserId(osisUser.getUserId());
        storageUser.setCanonicalUserId(osisUser.getCanonicalUserId());
        storageUser.setDisplayName(osisUser.getUsername());
        storageUser.setActive(osisUser.getActive());
        storageUser.setUserRole(toTenantUserRole(osisUser.getRole()));
        storageUser.setEmail(osisUser.getEmail());
        return storageUser;
    }

    public static OsisUser toOsisUser(final TenantUser tenantUser) {
        if (tenantUser == null) {
            return null;
        }
        // No platform user id is set, since the platform has not assigned one yet; the tenant
        // user's tenant must be non-null or getTenant().getId() throws.
        return new OsisUser()
                .active(tenantUser.isActive())
                .username(tenantUser.getUsername())
                .cdTenantId(tenantUser.getTenant().getId())
                .cdUserId(tenantUser.getId())
                .tenantId(tenantUser.getStorageTenantId())
                .role(toOsisUserRole(tenantUser.getRole()));
    }

    /**
     * Unlike the other converters there is no null check, and the user is always marked active
     * whatever the storage user holds.
     */
    public static OsisUser toOsisUser(final StorageUser storageUser) {
        return new OsisUser()
                .username(storageUser.getDisplayName())
                .active(true)
                .role(toOsisUserRole(storageUser.getUserRole()))
                .userId(storageUser.getPlatformUserId())
                .tenantId(storageUser.getPlatformTenantId())
                .cdUserId(storageUser.getUserId())
                .cdTenantId(storageUser.getTenantId())
                .canonicalUserId(storageUser.getCanonicalUserId());
    }

    public static S3Credential toS3Credential(final OsisS3Credential osisS3Credential) {
        if (osisS3Credential == null) {
            return null;
        }
        final S3Credential s3Credential = new S3Credential();
        s3Credential.setAccessKey(osisS3Credential.getAccessKey());
        s3Credential.setSecretKey(osisS3Credential.getSecretKey());
        // A credential without an active flag is treated as active.
        s3Credential.setActive(osisS3Credential.getActive() == null ? true : osisS3Credential.getActive());
        s3Credential.setTenantId(osisS3Credential.getCdTenantId());

        s3Credential.setStorageTenantId(osisS3Credential.getTenantId());
        s3Credential.setOwnerId(osisS3Credential.getCdUserId());
        s3Credential.setOwner(osisS3Credential.getUsername());
        s3Credential.setStorageUserId(osisS3Credential.getUserId());
        if (osisS3Credential.getCreationDate() != null) {
            // Converts the creation instant to a Date; with no creation date the created date is
            // left unset.
            s3Credential.setCreatedDate(Date.from(osisS3Credential.getCreationDate()));
        }
        return s3Credential;
    }

    /**
     * The capabilities object must be non-null; each excluded API name gains an "s3_" prefix, so
     * an exclusion keyed "put_object" is stored under "s3_put_object".
     */
    public static PlatformsCaps.ApisCaps toOseS3ApisCaps(final OsisS3Capabilities osisS3Capabilities) {
        final PlatformsCaps.ApisCaps apisCaps = new PlatformsCaps.ApisCaps();
        if (osisS3Capabilities.getExclusions() != null) {
            osisS3Capabilities.getExclusions()
                    .forEach((k, v) -> apisCaps.getExclusions().put("s3_" + k, OsisUtil.toApiExclusion(v)));
        }
        return apisCaps;
    }

    private static PlatformsCaps.ApiExclusion toApiExclusion(final OsisS3CapabilitiesExclusions capabilitiesExclusions) {
        final PlatformsCaps.ApiExclusion apiExclusion = new PlatformsCaps.ApiExclusion();
        apiExclusion.setByParams(capabilitiesExclusions.getByParams());
        apiExclusion.setByHeaders(capabilitiesExclusions.getByHeaders());
        apiExclusion.setByPayload(capabilitiesExclusions.getByPayload());
        return apiExclusion;
    }

    public static ExtensionPlatformInfo toExtensionPlatformInfo(final Information osisPlatformInfo) {
        final ExtensionPlatformInfo extensionPlatformInfo = new ExtensionPlatformInfo();
        extensionPlatformInfo.setApiVersion(osisPlatformInfo.getApiVersion());
        extensionPlatformInfo.setLogoUri(
                Optional.ofNullable(osisPlatformInfo.getLogoUri()).map(URI::toString).orElse(null));
        extensionPlatformInfo.setNotImplemented(osisPlatformInfo.getNotImplemented());
        extensionPlatformInfo.setPlatformName(osisPlatformInfo.getPlatformName());
        extensionPlatformInfo.setPlatformVersion(osisPlatformInfo.getPlatformVersion());
        extensionPlatformInfo.setRegions(osisPlatformInfo.getRegions());
        extensionPlatformInfo.setStorageClasses(osisPlatformInfo.getStorageClasses());
        extensionPlatformInfo.withIam(osisPlatformInfo.getIam());
        // Each auth mode is parsed from its string value; a null list leaves the auth modes
        // unchanged.
        if (osisPlatformInfo.getAuthModes() != null) {
            osisPlatformInfo.getAuthModes().forEach(
                    m -> extensionPlatformInfo.getAuthModes().add(ExtensionPlatformAuthMode.parseAuthMode(m.getValue())));
        }
        // The status must be present, since its value is read without a null check.
        extensionPlatformInfo.setStatus(
                ExtensionPlatformStatus.parseOsisStatus(osisPlatformInfo.getStatus().getValue()));
        extensionPlatformInfo.getServices().putAll(
                Optional.ofNullable(osisPlatformInfo.getServices()).orElse(Collections.emptyMap()));
        return extensionPlatformInfo;
    }

    public static CommonUsage toCommonUsage(final OsisUsage osisUsage, final UsageScope usageScope) {
        final CommonUsage commonUsage = new CommonUsage(usageScope);
        // Each counter the platform omits becomes 0, so a usage with only used bytes set reports
        // zero total, available, bucket and object counts.
        commonUsage.setAvailableBytes(Optional.ofNullable(osisUsage.getAvailableBytes()).orElse(0L));
        commonUsage.setTotalBytes(Optional.ofNullable(osisUsage.getTotalBytes()).orElse(0L));
        commonUsage.setUsedBytes(Optional.ofNullable(osisUsage.getUsedBytes()).orElse(0L));
        commonUsage.setBucketCount(Optional.ofNullable(osisUsage.getBucketCount()).orElse(0L));
        commonUsage.setObjectCount(Optional.ofNullable(osisUsage.getObjectCount()).orElse(0L));
        return commonUsage;
    }

    public static BucketList.BucketMeta toBucketMeta(final OsisBucketMeta osisBucketMeta) {
        final BucketList.BucketMeta bucketMeta = new BucketList.BucketMeta();
        bucketMeta.setBucketName(osisBucketMeta.getName());
        // The creation time is kept as epoch milliseconds in text, so an instant one second after
        // the epoch becomes "1000"; a missing date gives null.
        bucketMeta.setCreateTime(osisBucketMeta.getCreationDate() == null
                ? null : String.valueOf(Date.from(osisBucketMeta.getCreationDate()).getTime()));
        return bucketMeta;
    }

    /**
     * Null stays null, and any OSIS role without a matching constant here becomes
     * UNDETERMINED_USER.
     */
    private static Role toTenantUserRole(final RoleEnum roleEnum) {
        if (roleEnum == null) {
            return null;
        }
        switch (roleEnum) {
            case PROVIDER_ADMIN:
                return Role.PROVIDER_ADMIN;
            case TENANT_ADMIN:
                return Role.TENANT_ADMIN;
            case TENANT_USER:
                return Role.TENANT_USER;
            case ANONYMOUS:
                return Role.ANONYMOUS;
            default:
                return Role.UNDETERMINED_USER;
        }
    }

    /**
     * Null stays null, and any local role without a matching constant here becomes UNKNOWN.
     */
    private static RoleEnum toOsisUserRole(final Role role) {
        if (role == null) {
            return null;
        }
        switch (role) {
            case PROVIDER_ADMIN:
                return RoleEnum.PROVIDER_ADMIN;
            case TENANT_ADMIN:
                return RoleEnum.TENANT_ADMIN;
            case TENANT_USER:
                return RoleEnum.TENANT_USER;
            case ANONYMOUS:
                return RoleEnum.ANONYMOUS;
            default:
                return RoleEnum.UNKNOWN;
        }
    }

    public static <T> Stream<T> collectionToStream(final Collection<T> collection) {
        // A null collection gives an empty stream, so callers can chain stream operations without
        // a null check.
        return Optional.ofNullable(collection).map(Collection::stream).orElseGet(Stream::empty);
    }
}
