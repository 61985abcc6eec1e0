/*
 * Wraps the OSIS REST API clients supplied by OsisApiClientFactory and converts their responses,
 * through OsisUtil, into the application's own tenant, user, S3 credential, usage, bucket and
 * capability models. Every list or query call fetches one page, using the offset and limit held in
 * AppEnv, so items past that limit are never returned. Query calls build a filter string with
 * generateFilter, and the "by cd id" lookups return the first element of such a query. Error
 * handling differs by method: some catch RestClientException and return false or null, some catch
 * any Exception and return an empty or default value, and the rest let exceptions reach the
 * caller.
 */
package com.vmware.voss.client.impl;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.vmware.voss.AppEnv;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.client.model.OsisBucketMeta;
import com.vmware.voss.client.model.OsisS3Credential;
import com.vmware.voss.client.model.OsisTenant;
import com.vmware.voss.client.model.OsisUser;
import com.vmware.voss.client.model.PageOfBucketMeta;
import com.vmware.voss.client.model.PageOfS3Credentials;
import com.vmware.voss.client.model.PageOfTenants;
import com.vmware.voss.client.model.PageOfUsers;
import com.vmware.voss.model.CommonUsage;
import com.vmware.voss.model.PlatformsCaps;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.UsageScope;
import com.vmware.voss.model.internal.BucketList;
import com.vmware.voss.model.internal.ExtensionPlatformInfo;
import com.vmware.voss.model.internal.StorageTenant;
import com.vmware.voss.model.internal.StorageUser;
import com.vmware.voss.service.PlatformService;
import com.vmware.voss.utils.OsisUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;

@Component
@ConditionalOnPlatform(platforms = {PlatformType.OSIS}, type = OsisClient.class)
public class OsisClient {
    private static final Logger logger = LoggerFactory.getLogger(OsisClient.class);

    // Keys used as the left side of the "key==value" terms that generateFilter builds; their
    // spelling must match the filter fields the OSIS query endpoints accept.
    public static final String TENANT_ID = "tenant_id";
    public static final String CD_TENANT_ID = "cd_tenant_id";
    public static final String USER_ID = "user_id";
    public static final String CD_USER_ID = "cd_user_id";
    public static final String ACTIVE = "active";
    public static final String DISPLAY_NAME = "display_name";

    // Supplies the page offset and page limit passed on every list and query call in this class.
    @Autowired
    private AppEnv appEnv;

    @Autowired
    private OsisApiClientFactory osisApiClientFactory;

    // Read only in getBucketLists, where isIam decides whether a storage user id is used as is or
    // exchanged through getUser.
    @Autowired
    private PlatformService platformService;

    // There is no try block here, so any REST failure while fetching the platform info reaches the
    // caller.
    public ExtensionPlatformInfo getInfo() {
        logger.debug("Start to get info");
        return OsisUtil.toExtensionPlatformInfo(osisApiClientFactory.getInfoApi().getInfo());
    }

    public List<StorageTenant> getTenants() {
        logger.debug("Start to get tenants");
        // Only the page selected by the configured offset and limit is read, so a provider with
        // more tenants than the limit returns a truncated list.
        PageOfTenants pageOfTenants = osisApiClientFactory.getTenantApi().listTenants(appEnv.getOsisPageOffset(),
                appEnv.getOsisPageLimit());
        return OsisUtil.collectionToStream(pageOfTenants.getItems()).map(OsisUtil::toStorageTenant)
                .collect(Collectors.toList());
    }

    public List<StorageTenant> queryTenants(String tenantId, String cdTenantId) {
        logger.debug("Start to query tenant with tenant id {} nad cd tenant id {}", tenantId, cdTenantId);
        // Null or empty ids are left out of the filter. For example, ("t1", null) yields
        // "tenant_id==t1", and (null, null) yields an empty filter string.
        PageOfTenants pageOfTenants = osisApiClientFactory.getTenantApi()
                .queryTenants(appEnv.getOsisPageOffset(), appEnv.getOsisPageLimit(), generateFilter(TENANT_ID, tenantId, CD_TENANT_ID, cdTenantId));
        return OsisUtil.collectionToStream(pageOfTenants.getItems()).map(OsisUtil::toStorageTenant)
                .collect(Collectors.toList());
    }

    public StorageTenant getTenant(String storageTenantId) {
        logger.debug("Start to get tenant with storage tenant id {}", storageTenantId);
        // A blank id returns null before any remote call, so callers can pass unchecked input.
        if (StringUtils.isBlank(storageTenantId)) {
            return null;
        }
        try {
            return OsisUtil.toStorageTenant(osisApiClientFactory.getTenantApi().getTenant(storageTenantId));
        } catch (HttpClientErrorException ex) {
            logger.warn("OSIS storage tenant with ID {} does not exist: {}", storageTenantId, ex.getMessage());
            return null;
        }
    }

    public StorageTenant getTenantByCdTenantId(String cdTenantId) {
        logger.debug("Start to get tenant by cd tenant id {}", cdTenantId);
        // Filters on the cd tenant id alone. When several tenants match, only the first one
        // returned by the query is used.
        List<StorageTenant> storageTenants = queryTenants(null, cdTenantId);
        if (storageTenants.isEmpty()) {
            return null;
        }
        return storageTenants.get(0);
    }

    public boolean deleteTenantByCdTenantId(String cdTenantId) {
        logger.debug("Start to delete tenant by cd tenant id {}", cdTenantId);
        StorageTenant storageTenant = getTenantByCdTenantId(cdTenantId);
        // A tenant that cannot be found counts as already deleted, so repeated calls still return
        // true.
        if (storageTenant == null) {
            return true;
        }
        try {
            // The tenant is deleted by its group id, and purgeData is always false on this path.
            // The lookup above sits outside the try block, so a failure in the query propagates
            // instead of returning false.
            osisApiClientFactory.getTenantApi().deleteTenant(storageTenant.getGroupId(),
                    false);
            return true;
        } catch (RestClientException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Exception during deleting tenant {}", storageTenant.getGroupId(), e);
            }
            return false;
        }
    }

    // Unlike deleteTenantByCdTenantId, this takes the storage tenant id directly and passes
    // purgeData through to the API. Any RestClientException becomes false.
    public boolean deleteTenant(String storageTenantId, boolean purgeData) {
        logger.debug("Start to delete tenant with storage tenant id {} and purge data {}", storageTenantId, purgeData);
        try {
            osisApiClientFactory.getTenantApi().deleteTenant(storageTenantId, purgeData);
            return true;
        } catch (RestClientException e) {
            logger.debug("Exception during deleting tenant {}", storageTenantId, e);
            return false;
        }
    }

    public StorageTenant createTenant(String name, String cdTenantId) {
        logger.debug("Start to create tenant with name {} and cd tenant id {}", name, cdTenantId);
        // The new tenant is created active and carries exactly one cd tenant id. A REST failure
        // during creation reaches the caller.
        OsisTenant osisTenant = new OsisTenant().name(name).addCdTenantIdsItem(cdTenantId).active(true);
        return OsisUtil.toStorageTenant(osisApiClientFactory.getTenantApi()
                .createTenant(osisTenant));
    }

    // Any RestClientException yields false, including connection failures, so false does not
    // always mean the tenant is absent.
    public boolean hasTenant(String storageTenantId) {
        logger.debug("Start to head tenant with storage tenant id {}", storageTenantId);
        try {
            osisApiClientFactory.getTenantApi().headTenant(storageTenantId);
            return true;
        } catch (RestClientException e) {
            return false;
        }
    }

    public StorageTenant updateTenant(StorageTenant storageTenant) {
        logger.debug("Start to update tenant as {}", storageTenant);
        // The group id selects the tenant to update, and the whole StorageTenant is converted into
        // the request body. The updated tenant returned by the API is converted back.
        return OsisUtil.toStorageTenant(osisApiClientFactory.getTenantApi()
                .updateTenant(storageTenant.getGroupId(), OsisUtil.toOsisTenant(storageTenant)));
    }

    public boolean hasTenantByCdTenantId(String cdTenantId) {
        logger.debug("Start to get tenant with cd tenant id {}", cdTenantId);
        // Same query as getTenantByCdTenantId, and the same first-match rule applies.
        return getTenantByCdTenantId(cdTenantId) != null;
    }

    public List<StorageUser> getUsers(String storageTenantId) {
        logger.debug("Start to get users with storage tenant id {}", storageTenantId);
        // Reads one page of users for a single storage tenant. Errors are not caught.
        PageOfUsers pageOfUsers = osisApiClientFactory.getUserApi()
                .listUsers(storageTenantId, appEnv.getOsisPageOffset(), appEnv.getOsisPageLimit());
        return OsisUtil.collectionToStream(pageOfUsers.getItems()).map(OsisUtil::toStorageUser)
                .collect(Collectors.toList());
    }

    public List<StorageUser> queryUsers(String storageTenantId, String cdTenantId, String storageUserId,
                                        String cdUserId,
                                        String displayName, Boolean active) {
        logger.debug("Start to query users with storage tenant id {}, cd tenant id {}, storage user" +
                        " id {}, cd user id {}, display name {} and active {}", storageTenantId,
                cdTenantId,
                storageUserId, cdUserId,
                displayName, active);
        // The Boolean active is turned into "true" or "false", and null leaves it out. For
        // example, (null, "t1", null, "u1", null, true) yields
        // "cd_tenant_id==t1;cd_user_id==u1;active==true".
        PageOfUsers pageOfUsers = osisApiClientFactory.getUserApi()
                .queryUsers(appEnv.getOsisPageOffset(), appEnv.getOsisPageLimit(),
                        generateFilter(TENANT_ID, storageTenantId, CD_TENANT_ID, cdTenantId, USER_ID, storageUserId, CD_USER_ID, cdUserId, DISPLAY_NAME, displayName, ACTIVE, active == null ? null : active.toString()));
        return OsisUtil.collectionToStream(pageOfUsers.getItems()).map(OsisUtil::toStorageUser)
                .collect(Collectors.toList());
    }

    public StorageUser getUser(String storageTenantId, String storageUserId) {
        logger.debug("Start to get user with storage tenant id {} and storage user id",
                storageTenantId, storageUserId);
        osisApiClientFactory.getUserApi().listUsers(storageTenantId, appEnv.getOsisPageOffset(),
                appEnv.getOsisPageLimit());
        // Any exception from the single-user fetch, not only REST errors, yields null.
        try {
            return OsisUtil.toStorageUser(osisApiClientFactory.getUserApi()
                    .getUserWithId(storageTenantId, storageUserId));
        } catch (Exception e) {
            logger.debug("Exception during deleting user {} in tenant {}", storageUserId,
                    storageTenantId, e);
            return null;
        }
    }

    // Looks a user up by canonical id alone, with no tenant id. Any exception yields null.
    public StorageUser getUser(String canonicalUseId) {
        logger.debug("Start to get user with canonical user id {}", canonicalUseId);
        try {
            return OsisUtil.toStorageUser(osisApiClientFactory.getUserApi()
                    .getUserWithCanonicalID(canonicalUseId));
        } catch (Exception e) {
            logger.debug("Exception during deleting user {}", canonicalUseId, e);
            return null;
        }
    }

    // Works like hasTenant: false covers not-found as well as any other RestClientException.
    public boolean hasUser(String storageTenantId, String storageUserId) {
        logger.debug("Start to head user with storage tenant id {} and storage user id {}",
                storageTenantId, storageUserId);
        try {
            osisApiClientFactory.getUserApi().headUser(storageTenantId, storageUserId);
            return true;
        } catch (RestClientException e) {
            return false;
        }
    }

    public StorageUser getUserByCdTenantUserId(String cdTenantId, String cdUserId) {
        logger.debug("Start to get user with cd tenant id {} and cd user id {}", cdTenantId,
                cdUserId);
        // Only the cd tenant id and cd user id go into the filter. When several users match, the
        // first one is taken.
        List<StorageUser> storageUsers = queryUsers(null, cdTenantId, null, cdUserId, null,
                null);
        if (storageUsers.isEmpty()) {
            return null;
        }
        return storageUsers.get(0);
    }

    public StorageUser getUserByCdTenantIdUsername(String cdTenantId, String displayName) {
        logger.debug("Start to get user with cd tenant id {} and display name {}", cdTenantId,
                displayName);
        // Matches on cd tenant id and display name. When display names repeat within a tenant, the
        // first user returned by the query wins.
        List<StorageUser> storageUsers = queryUsers(null, cdTenantId, null, null,
                displayName, null);
        if (storageUsers.isEmpty()) {
            return null;
        }
        return storageUsers.get(0);
    }

    // Both createUser overloads differ only in the model that OsisUtil.toOsisUser converts into
    // the request body. Failures propagate to the caller.
    public StorageUser createUser(String storageTenantId, TenantUser tenantUser) {
        logger.debug("Start to create user with storage tenant id {} and tenant user {}",
                storageTenantId, tenantUser);
        return OsisUtil.toStorageUser(osisApiClientFactory.getUserApi().createUser(
                storageTenantId, OsisUtil.toOsisUser(tenantUser)));
    }

    public StorageUser createUser(String storageTenantId, StorageUser storageUser) {
        logger.debug("Start to create user with storage tenant id {} and storage user {}",
                storageTenantId, storageUser);
        return OsisUtil.toStorageUser(osisApiClientFactory.getUserApi().createUser(
                storageTenantId, OsisUtil.toOsisUser(storageUser)));
    }

    public boolean enableUser(String storageTenantId, String storageUserId) {
        logger.debug("Start to enable user with storage tenant id {} and storage user id {}", storageTenantId, storageUserId);
        try {
            // The request body sets only the active flag to true, so the status update touches
            // just that field. The API response is discarded, and success is signalled by the
            // absence of a RestClientException.
            osisApiClientFactory.getUserApi().updateUserStatus(storageTenantId,
                    storageUserId, new OsisUser().active(true));
            return true;
        } catch (RestClientException e) {
            logger.debug("Exception during enabling user {} in tenant {}", storageUserId,
                    storageTenantId, e);
            return false;
        }
    }

    public boolean disableUser(String storageTenantId, String storageUserId) {
        logger.debug("Start to disable user with storage tenant id {} and storage user id {}", storageTenantId, storageUserId);
        try {
            // Mirrors enableUser with the active flag set to false.
            osisApiClientFactory.getUserApi().updateUserStatus(storageTenantId,
                    storageUserId, new OsisUser().active(false));
            return true;
        } catch (RestClientException e) {
            logger.debug("Exception during disabling user {} in tenant {}", storageUserId,
                    storageTenantId, e);
            return false;
        }
    }

    public boolean deleteUser(String storageTenantId, String storageUserId, boolean purgeData) {
        logger.debug("Start to delete user with storage tenant id {}, storage user id {} and purge data {}", storageTenantId, storageUserId, purgeData);
        try {
            // purgeData is passed through unchanged. Any RestClientException becomes false.
            osisApiClientFactory.getUserApi().deleteUser(storageTenantId,
                    storageUserId, purgeData);
            return true;
        } catch (RestClientException e) {
            logger.debug("Exception during deleting user {} in tenant {}", storageUserId,
                    storageTenantId, e);
            return false;
        }
    }

    public List<S3Credential> getS3Credentials(String storageTenantId, String storageUserId, Boolean active) {
        logger.debug("Start to get s3 credentials with storage tenant id {}, storage user id {} and active {}", storageTenantId, storageUserId, active);
        try {
            PageOfS3Credentials pageOfS3Credentials = osisApiClientFactory.getS3credentialApi()
                    .listCredentials(storageTenantId, storageUserId, appEnv.getOsisPageOffset(),
                            appEnv.getOsisPageLimit());
            // Keeps credentials whose active flag is unset or equal to the requested flag. For
            // example, with active=true, credentials flagged true, false and null keep the first
            // and the third.
            return OsisUtil.collectionToStream(pageOfS3Credentials.getItems())
                    .filter(c -> c.getActive() == null || active.equals(c.getActive()))
                    .map(OsisUtil::toS3Credential)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // Any failure, including a REST error, yields an empty list, so callers cannot tell a
            // failure apart from a user with no credentials.
            logger.debug("Failed to get S3 credential for storage tenant {} and user {} due to {}", storageTenantId, storageUserId, e.getMessage());
            return Collections.emptyList();
        }
    }

    public List<S3Credential> queryS3Credentials(String cdTenantId, String cdUserId) {
        logger.debug("Start to query s3 credentials with cd tenant id {} and cd user id {}", cdTenantId, cdUserId);
        // Filters by cd tenant id and cd user id, leaving out whichever is null or empty. There is
        // no error handling here, unlike getS3Credentials.
        PageOfS3Credentials pageOfS3Credentials = osisApiClientFactory.getS3credentialApi()
                .queryCredentials(appEnv.getOsisPageOffset(), appEnv.getOsisPageLimit(),
                        generateFilter(CD_TENANT_ID, cdTenantId, CD_USER_ID, cdUserId));
        return OsisUtil.collectionToStream(pageOfS3Credentials.getItems())
                .map(OsisUtil::toS3Credential)
                .collect(Collectors.toList());
    }

    // Returns the first credential that passes the active filter in getS3Credentials, or null when
    // the list is empty, which also covers a failed fetch.
    public S3Credential getS3Credential(String storageTenantId, String storageUserId, Boolean active) {
        logger.debug("Start to get s3 credentials with storage tenant id {}, storage user id {} and active {}", storageTenantId, storageUserId, active);
        List<S3Credential> s3Credentials = getS3Credentials(storageTenantId, storageUserId, active);
        if (s3Credentials.isEmpty()) {
            return null;
        }
        return s3Credentials.get(0);
    }

    public S3Credential getS3CredentialByCdTenantUserId(String cdTenantId, String cdUserId) {
        logger.debug("Start to get s3 credentials with cd tenant id {} and cd user id {}", cdTenantId, cdUserId);
        // Returns the first match, or null when there is none. Exceptions from the query
        // propagate.
        List<S3Credential> s3Credentials = queryS3Credentials(cdTenantId, cdUserId);
        if (s3Credentials.isEmpty()) {
            return null;
        }
        return s3Credentials.get(0);
    }

    public S3Credential createUserS3Credential(String storageTenantId, String storageUserId) {
        logger.debug("Start to create s3 credentials with storage tenant id {} and storage user id {}", storageTenantId, storageUserId);
        // Creates a credential for the given storage user and converts the API response. Errors
        // are not caught.
        return OsisUtil.toS3Credential(osisApiClientFactory.getS3credentialApi().createCredential(storageTenantId, storageUserId));
    }

    public S3Credential getS3CredentialByAccessKey(String accessKey) {
        logger.debug("Start to get s3 credential with access key {}", accessKey);
        try {
            // Only the access key identifies the credential; the two trailing arguments are passed
            // as null. Any exception yields null.
            return OsisUtil.toS3Credential(osisApiClientFactory.getS3credentialApi()
                    .getCredential(accessKey,
                            null, null));
        } catch (Exception e) {
            logger.debug("Exception during get credential with access key {}", accessKey, e);
            return null;
        }
    }


    public S3Credential activateS3Credential(String storageTenantId, String storageUserId,
                                             String accessKey) {
        logger.debug("Start to activate s3 credential with storage tenant id {}, storage user id {} and access key {}", storageTenantId, storageUserId, accessKey);
        try {
            // The request body carries only active=true. On success the updated credential from
            // the API is returned, and a RestClientException yields null.
            return OsisUtil.toS3Credential(osisApiClientFactory.getS3credentialApi()
                    .updateCredentialStatus(accessKey, new OsisS3Credential().active(true),
                            storageTenantId, storageUserId));
        } catch (RestClientException e) {
            logger.debug("Exception during activating credential with access key {}", accessKey, e);
            return null;
        }
    }

    public S3Credential deactivateS3Credential(String storageTenantId, String storageUserId,
                                               String accessKey) {
        logger.debug("Start to deactivate s3 credential with storage tenant id {}, storage user id {} and access key {}", storageTenantId, storageUserId, accessKey);
        try {
            // Same as activateS3Credential, but with active=false.
            return OsisUtil.toS3Credential(osisApiClientFactory.getS3credentialApi()
                    .updateCredentialStatus(accessKey, new OsisS3Credential().active(false),
                            storageTenantId, storageUserId));
        } catch (RestClientException e) {
            logger.debug("Exception during deactivating credential with access key {}", accessKey, e);
            return null;
        }
    }

    public boolean deleteS3Credential(String storageTenantId, String storageUserId,
                                      String accessKey) {
        logger.debug("Start to delete s3 credential with storage tenant id {}, storage user id {} and access key {}", storageTenantId, storageUserId, accessKey);
        try {
            // The access key identifies the credential, and the tenant and user ids are passed
            // alongside it. A RestClientException yields false.
            osisApiClientFactory.getS3credentialApi().deleteCredential(accessKey,
                    storageTenantId, storageUserId);
            return true;
        } catch (RestClientException e) {
            logger.debug("Exception during deleting credential with access key {}", accessKey, e);
            return false;
        }
    }


    public PlatformsCaps.ApisCaps getS3Capabilities() {
        // Converts the provider's S3 capability response into the platform capability model.
        // Failures are not caught.
        return OsisUtil.toOseS3ApisCaps(osisApiClientFactory.getS3capabilityApi().getS3Capabilities());
    }

    public String getProviderConsoleUrl(String lang) {
        logger.debug("Start to get provider console url with lang {}", lang);
        // Passes null as the tenant id, while getTenantConsoleUrl passes a real id to the same
        // endpoint. The returned string is passed through without conversion.
        return osisApiClientFactory.getConsoleApi().getConsole(null, lang);
    }

    public String getTenantConsoleUrl(String storageTenantId, String lang) {
        logger.debug("Start to get tenant console url with storage tenant id {} and lang {}", storageTenantId, lang);
        return osisApiClientFactory.getConsoleApi().getConsole(storageTenantId, lang);
    }

    public CommonUsage getTenantUsage(String storageTenantId) {
        logger.debug("Start to get tenant usage with storage tenant id {}", storageTenantId);
        // The three usage methods differ only in the ids they pass and the scope tag: tenant usage
        // passes a null user id, user usage passes both ids, and global usage passes neither.
        return getUsage(storageTenantId, null, UsageScope.TENANT);
    }

    public CommonUsage getUserUsage(String storageTenantId, String storageUserId) {
        logger.debug("Start to get user usage with storage tenant id {} and storage user id {}", storageTenantId, storageUserId);
        return getUsage(storageTenantId, storageUserId, UsageScope.USER);
    }

    public CommonUsage getGlobalUsage() {
        logger.debug("Start to get global usage.");
        return getUsage(null, null, UsageScope.PROVIDER);
    }

    public List<BucketList> getBucketLists(String storageTenantId) {
        logger.debug("Start to get bucket lists with storage tenant id {}", storageTenantId);
        PageOfBucketMeta pageOfBucketMeta = osisApiClientFactory.getBucketListApi()
                .getBucketList(storageTenantId, appEnv.getOsisPageOffset(),
                        appEnv.getOsisPageLimit());
        List<BucketList> bucketLists = new ArrayList<>();
        // Buckets from the single fetched page are grouped by owning storage user id, and each
        // group becomes one BucketList. Items are streamed directly here rather than through
        // OsisUtil.collectionToStream.
        Map<String, List<OsisBucketMeta>> bucketMetaMap = pageOfBucketMeta.getItems().stream()
                .collect(Collectors.groupingBy(OsisBucketMeta::getUserId));
        bucketMetaMap.forEach((storageUserId, osisBucketMetas) -> {
            BucketList bucketList = new BucketList();
            try {
                // When isIam is false, the storage user id is exchanged through getUser(tenant,
                // user). If that returns null, calling getUserId throws, the catch below logs it,
                // and that user's buckets are left out of the result.
                String userId = platformService.isIam() ? storageUserId : getUser(storageTenantId,
                        storageUserId).getUserId();
                bucketList.setUserId(userId);
                bucketList.setBuckets(osisBucketMetas.stream().map(OsisUtil::toBucketMeta)
                        .collect(Collectors.toList()));
                // A BucketList is added only after its user id and buckets have both converted
                // without error, so a failing group never leaves a half-filled entry.
                bucketLists.add(bucketList);
            } catch (Exception e) {
                logger.info("Fail to exchange Cloud Director user id with storage tenant id {} and storage user id {}", storageTenantId, storageUserId);
            }
        });
        return bucketLists;
    }

    public String getBucketLoggingId() {
        logger.debug("Start to get bucket logging id");
        try {
            // Any failure yields an empty string and is logged only at trace level, so callers
            // must treat "" as "unavailable".
            return osisApiClientFactory.getBucketLoggingIdApi().getBucketLoggingId();
        } catch (Exception e) {
            logger.trace("Can't get bucket logging id", e);
            return "";
        }
    }

    public String getAnonymousId() {
        logger.debug("Start to get anonymous logging id");
        try {
            // getAnonymousId and getAnonymousName each make their own remote call, so a caller
            // that needs both values makes two requests. Both fall back to "" on failure.
            return osisApiClientFactory.getAnonymousUserApi().getAnonymousUser().getId();
        } catch (Exception e) {
            logger.trace("Can't get anonymous user id", e);
            return "";
        }
    }

    public String getAnonymousName() {
        logger.debug("Start to get anonymous logging name");
        try {
            return osisApiClientFactory.getAnonymousUserApi().getAnonymousUser().getName();
        } catch (Exception e) {
            logger.trace("Can't get anonymous user name", e);
            return "";
        }
    }

    // Shared by the three usage methods. On any failure it returns a new CommonUsage tagged with
    // the requested scope instead of throwing, so usage queries never raise to the caller.
    private CommonUsage getUsage(String storageTenantId, String storageUserId,
                                 UsageScope usageScope) {
        logger.debug("Start to get usage with storage tenant id {}, storage user id {} and usage scope {}", storageTenantId, storageUserId, usageScope);
        try {
            return OsisUtil.toCommonUsage(osisApiClientFactory.getUsageApi()
                    .getUsage(storageTenantId, storageUserId), usageScope);
        } catch (Exception e) {
            logger.trace("Can't get usage", e);
            return new CommonUsage(usageScope);
        }
    }

    // Takes alternating key and value arguments, leaves out pairs whose value is null or empty,
    // and joins the remaining "key==value" terms with ";". For example, ("tenant_id", null,
    // "cd_tenant_id", "abc") yields "cd_tenant_id==abc", and when every value is empty the result
    // is "".
    private String generateFilter(String ... kv) {
        // An odd argument count leaves a key without a value, so null is returned instead of a
        // filter. Every call in this class passes an even count.
        if (kv.length % 2 == 1) {
            return null;
        }
        List<String> exps = new ArrayList<>();
        // i counts pairs, so kv[2*i] is the key and kv[2*i+1] is its value. Keys are never
        // checked, only values.
        for (int i = 0; i < kv.length / 2; i++) {
            if (!Strings.isNullOrEmpty(kv[2 * i + 1])) {
                exps.add(String.format("%s==%s", kv[2 * i], kv[2 * i + 1]));
            }
        }
        return Joiner.on(";").join(exps);

    }
}
