/*
 * Holds the names of the application's Spring caches and offers methods that drop entries from
 * them. Each annotated public method only logs; Spring removes the entry when the method is called
 * through the bean's proxy, using a SpEL key that must produce the same key the caching method
 * stored. The ApplicationContext is kept in a static field so that getInstance can hand the
 * proxied bean to code outside Spring. removeS3ClientCache instead evicts by hand through the
 * CacheManager, building the key strings itself.
 */
package com.vmware.voss.config;

import com.vmware.voss.PlatformType;
import com.vmware.voss.model.TenantUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class OssCaches implements ApplicationContextAware {
   
    // These are the names for each defined cache. 
    public static final String VCLOUD_TOKEN_CACHE             = "vcloudTokenCache";
    /**
     * Keys in the remote token cache carry the tenant context and the remote tenant id as well as
     * the token, so they never match keys in the local VCLOUD_TOKEN_CACHE.
     */
    public static final String VCLOUD_REMOTE_TOKEN_CACHE      = "vcloudRemoteTokenCache";
    public static final String VCLOUD_SITE_CACHE              = "vcloudSiteCache";
    public static final String VCLOUD_API_VERION_CACHE        = "vcloudApiVersionCache";
    public static final String VCLOUD_CEIP_CACHE              = "vcloudCEIPCache";
    public static final String VCLOUD_USER_RIGHTS_BY_UID_CACHE= "vcloudUserRightsByUidCache";
    public static final String VCLOUD_USER_RIGHTS_BY_RID_CACHE= "vcloudUserRightsByRidCache";
    public static final String VCLOUD_USER_ROLE_CACHE         = "vcloudUserRoleCache";
    public static final String VCLOUD_METADATAS_CACHE         = "vcloudMetadatasCache";
    public static final String VCLOUD_SOLUTION_ORG_CACHE      = "vcloudSolutionOrgCache";
    public static final String VSPHERE_TOKEN_CACHE            = "vsphereTokenCache";
    public static final String USER_EXCHANGE_CACHE            = "userExchangeCache";
    public static final String USER_ID_MAPPING_CACHE          = "userIdMappingCache";
    public static final String TENANT_CACHE                   = "tenantCache";
    public static final String S3_KEY_CACHE                   = "s3KeyCache";
    public static final String SESSION_TOKEN_CACHE            = "sessionTokenCache";
    public static final String ADMIN_SESSION_CACHE            = "adminSessionCache";
    public static final String S3_USER_CACHE                  = "s3UserCache";
    public static final String S3_CLIENT_CACHE                = "s3ClientCache";
    public static final String IAM_CLIENT_CACHE               = "iamClientCache";
    public static final String ORG_CLIENT_CACHE               = "orgClientCache";
    public static final String STS_CLIENT_CACHE               = "stsClientCache";
    public static final String KMS_CLIENT_CACHE               = "kmsClientCache";
    public static final String SIG_V4_SIGNING_TYPE_CACHE      = "sigV4SigningTypeCache";
    public static final String BUCKET_FEATURE_CACHE           = "bucketFeatureCache";
    public static final String BUCKET_CORS_CACHE              = "bucketCorsCache";
    public static final String GLOBAL_CORS_CACHE              = "globalCorsCache";
    // To cache full cors config
    public static final String VCDS_CORS_CONFIG_CACHE         = "VcdsCorsConfigCache";
    public static final String OSIS_PLATFORM_CACHE            = "osisPlatformCache";
    public static final String AMZ_ADMIN_USERNAME_CACHE       = "amzAdminUsernameCache";
    public static final String AMZ_IAM_USERNAME_CACHE         = "amzIamUsernameCache";
    public static final String AMZ_ACCOUNT_ID_CACHE           = "amzAccountIdCache";
    public static final String VCLOUD_MULTISITE_METADATA_CACHE= "vcloudMultisiteMetadataCache";
    public static final String K8S_CLUSTERS_CACHE             = "k8sClusterCache";
    public static final String K8S_CSE_CLUSTER_CONFIG_CACHE   = "k8sCSEClusterConfigCache";
    public static final String K8S_CLIENT_CACHE               = "k8sClientCache";
    public static final String ORG_ASSOCIATION_CACHE          = "orgAssociationCache";
    public static final String ECS_PREFERENCES                = "ecsPreferenceCache";

    private static final Logger logger = LoggerFactory.getLogger(OssCaches.class);

    /**
     * Static so that getInstance and evictS3Client can reach Spring beans without injection; it
     * stays null until Spring has initialised this component.
     */
    private static ApplicationContext ac;

    /**
     * Returns the Spring-managed bean once the context is set, so calls go through the caching
     * proxy.
     */
    public static OssCaches getInstance() {
        if (null == ac) {
            logger.warn("OssCaches is not initialized correctly!");
        }

        // The fallback instance is built with new, so it has no proxy: its annotated methods only
        // log and evict nothing.
        return (null == ac) ? new OssCaches() : ac.getBean(OssCaches.class);
    }

    @Override
    public void setApplicationContext(ApplicationContext ac) {
        // Spring calls this while creating the bean; the static helper stores the context in the
        // static field used by the static methods.
        staticSetApplicationContext(ac);
    }
    private static void staticSetApplicationContext(ApplicationContext ac) {
        OssCaches.ac = ac;
    }

    /**
     * The key is the session token, a slash and the tenant name, e.g. "abc123/acme". Both the key
     * expression and the log line read user.tenant, so the user and its tenant must be non-null.
     */
    @CacheEvict(cacheNames = VCLOUD_TOKEN_CACHE, key = "#user.sessionToken + '/' + #user.tenant.name")
    public void removeLocalUserByToken(TenantUser user) {
        logger.debug("Invalidate user token cache on local tenant {}",
                user.getTenant().getId());
    }

    /**
     * Four slash-separated parts, e.g. token "t", context "ctx", tenant id "42" and name "acme"
     * give "t/ctx/42/acme".
     */
    @CacheEvict(cacheNames = VCLOUD_REMOTE_TOKEN_CACHE,
            key = "#user.token + '/' + #user.tenantContext + '/' + #user.tenant.id + '/' + #user.tenant.name")
    public void removeRemoteUserByToken(TenantUser user) {
        logger.debug("Invalidate user token cache on remote tenant {}",
                user.getTenant().getId());
    }

    /**
     * Evicts from the same cache as removeLocalUserByToken; authContext takes the slot that the
     * tenant name fills there.
     */
    @CacheEvict(cacheNames = VCLOUD_TOKEN_CACHE, key = "#vCloudToken + '/' + #authContext")
    public void removeLocalUserByVCloudToken(String vCloudToken, String authContext) {
        logger.debug("Invalidate vCloud token cache in auth context {}.", authContext);
    }

    /**
     * Matches the removeRemoteUserByToken layout, with remoteTenantId in the tenant id slot and
     * authContext in the tenant name slot.
     */
    @CacheEvict(cacheNames = VCLOUD_REMOTE_TOKEN_CACHE,
            key = "#vCloudToken + '/' + #tenantContext + '/' + #remoteTenantId + '/' + #authContext")
    public void removeRemoteUserByVCloudToken(String vCloudToken, String tenantContext,
            String remoteTenantId, String authContext) {
        logger.debug("Invalidate vCloud token cache on tenant context {} and remote tenant {} in auth context {}.",
                tenantContext, remoteTenantId, authContext);
    }

    /**
     * Clears every entry in both token caches at once, local and remote.
     */
    @CacheEvict(cacheNames = { VCLOUD_TOKEN_CACHE, VCLOUD_REMOTE_TOKEN_CACHE }, allEntries = true)
    public void removeAllUsersByVCloudTokens() {
        logger.debug("Invalidate the entire vCloud token cache");
    }

    @CacheEvict(cacheNames = VSPHERE_TOKEN_CACHE, key = "#vSphereToken")
    public void removeUserByVSphereToken(String vSphereToken) {
        logger.debug("Invalidate vSphere token cache entry");
    }

    /**
     * USER_EXCHANGE_CACHE is shared by several platforms, so each key starts with a platform
     * prefix to keep them apart, e.g. "CLOUDIAN/st1/u1/su1/AKIA1".
     */
    @CacheEvict(cacheNames = USER_EXCHANGE_CACHE,
            key = "'CLOUDIAN/' + #user.storageTenantId + '/' + #user.id + '/' + #user.storageUserId + '/' + #user.pairedAccessKey")
    public void removeCloudianUserCredential(TenantUser user) {
        logger.debug("Invalidate storage user credential cache: credential {} of user {} on tenant {} for platform CLOUDIAN",
                user.getPairedAccessKey(), user.getStorageUserId(), user.getStorageTenantId());
    }

    /**
     * Unlike the Cloudian key, the OSIS key has no access key, so one eviction removes the user's
     * entry whatever key was paired.
     */
    @CacheEvict(cacheNames = USER_EXCHANGE_CACHE,
            key = "'OSIS/' + #user.storageTenantId + '/' + #user.id + '/' + #user.storageUserId")
    public void removeOsisUserCredential(TenantUser user) {
        logger.debug("Invalidate storage user credential cache: credential {} of user {} on tenant {} for platform Extension",
                user.getPairedAccessKey(), user.getStorageUserId(), user.getStorageTenantId());
    }

    /**
     * Builds the same key as the TenantUser overload, for callers that hold only the ids.
     */
    @CacheEvict(cacheNames = USER_EXCHANGE_CACHE,
            key = "'OSIS/' + #storageTenantId + '/' + #userId + '/' + #storageUserId")
    public void removeOsisUserCredential(String storageTenantId, String userId, String storageUserId) {
        logger.debug("Invalidate storage user credential cache: credential of user {} | {} on tenant {} for platform Extension",
                userId, storageUserId, storageTenantId);
    }

    /**
     * Clears the entries of every platform prefix, because all of them share this one cache.
     */
    @CacheEvict(cacheNames = USER_EXCHANGE_CACHE, allEntries = true)
    public void removeAllUserCredentials() {
        logger.debug("Invalidate all user credentials cache");
    }

    /**
     * The ECS key holds only the user id and the access key, e.g. "ECS/u1/AK1".
     */
    @CacheEvict(cacheNames = USER_EXCHANGE_CACHE, key = "'ECS/' + #userId + '/' + #accessKey")
    public void removeEcsUserCredential(String userId, String accessKey) {
        logger.debug("Invalidate user credential cache of userId: {} and accessKey: {} for platform ECS",
                userId, accessKey);
    }

    /**
     * The access key is logged but is not part of the key; the entry is found by IAM user name and
     * account, e.g. "AMAZON/bob/123".
     */
    @CacheEvict(cacheNames = USER_EXCHANGE_CACHE, key = "'AMAZON/' + #iamUsername + '/' + #accountId")
    public void removeAmazonUserCredential(String iamUsername, String accountId, String accessKey) {
        logger.debug("Invalidate user credential cache of IAM username: {} and accessKey: {} in account {} for platform AMAZON",
                iamUsername, accessKey, accountId);
    }

    @CacheEvict(cacheNames = TENANT_CACHE, key = "#tenantId")
    public void removeTenantById(String tenantId) {
        logger.debug("Invalidate tenant cache on tenant: {}", tenantId);
    }

    @CacheEvict(cacheNames = S3_KEY_CACHE, key = "#accessKey")
    public void removeKeyInfo(String accessKey) {
        logger.debug("Invalidate access key to key info cache: {}", accessKey);
    }

    @CacheEvict(cacheNames = S3_USER_CACHE, key = "#accessKey")
    public void removeUser(String accessKey) {
        logger.debug("Invalidate access key to user cache: {}", accessKey);
    }

    @CacheEvict(cacheNames = S3_USER_CACHE, allEntries = true)
    public void removeAllUsers() {
        logger.debug("Invalidate all access keys");
    }

    /**
     * The key is the cached method's name followed by the positional arguments. The order of the
     * parameters, not their names, decides the key, so reordering them here or on the caching side
     * breaks the match.
     */
    @CacheEvict(cacheNames = USER_ID_MAPPING_CACHE, key = "{'getMappingByUserInfo',#p0,#p1,#p2,#p3}")
    public void removeUserMappingByUserId(String tenantId, String userId,
            String platformName, String userName) {
        logger.debug("Invalidate user id mapping cache by user id: userName {} and userId {} on tenant {} for platform {}", userName, userId, tenantId, platformName);
    }

    /**
     * This key, a list led by the method name, differs from the two-argument hash below, even for
     * the same canonical id and platform.
     */
    @CacheEvict(cacheNames = USER_ID_MAPPING_CACHE, key = "{'getMappingByCanonicalIdBasedOnTenant',#p0,#p1,#p2}")
    public void removeUserMappingByCanonicalIdBasedOnTenant(String tenantId, String canonicalId, String platformName) {
        logger.debug("Invalidate user id mapping cache by canonical id: canonicalId {} on tenant {} for platform {}", canonicalId, tenantId, platformName);
    }

    /**
     * The key is the int returned by Objects.hash over canonical id and platform, in that order,
     * so the caching side must hash the same two values in the same order.
     */
    @CacheEvict(cacheNames = USER_ID_MAPPING_CACHE, key = "T(java.util.Objects).hash(#p0,#p1)")
    public void removeUserMappingByCanonicalId(String canonicalId, String platformName) {
        logger.debug("Invalidate user id mapping cache by canonical id: canonicalId {} for platform {}", canonicalId, platformName);
    }

    /**
     * The key is the bucket info path exactly as passed, so callers must give the same path string
     * that was cached.
     */
    @CacheEvict(cacheNames = BUCKET_FEATURE_CACHE, key = "#path")
    public void removeBucketInfo(String path) {
        logger.debug("Invalidate bucket feature cache of bucket info path: {}", path);
    }

    /**
     * Only the cached CORS entry for this bucket path is removed; GLOBAL_CORS_CACHE is left as it
     * is.
     */
    @CacheEvict(cacheNames = BUCKET_CORS_CACHE, key = "#path")
    public void removeBucketCors(String path) {
        logger.debug("Invalidate bucket cors cache of bucket path: {}", path);
    }

    /**
     * Removes all global CORS entries; removeVcdsCorsConfigCache clears the full configuration
     * cache separately.
     */
    @CacheEvict(cacheNames = GLOBAL_CORS_CACHE, allEntries = true)
    public void removeGlobalCors() {
        logger.debug("Invalidate global cors cache");
    }

    @CacheEvict(cacheNames = VCDS_CORS_CONFIG_CACHE, allEntries = true)
    public void removeVcdsCorsConfigCache() {
        logger.debug("Invalidate vcds cors config cache");
    }

    /**
     * The user name and access key are joined with '|' rather than '/', e.g. "bob|AK1".
     */
    @CacheEvict(cacheNames = IAM_CLIENT_CACHE, key = "#username + '|' + #accessKey")
    public void removeIamClientCache(String username, String accessKey) {
        logger.debug("Invalidate IAM client for user {} for access key {}", username, accessKey);
    }

    @CacheEvict(cacheNames = AMZ_ADMIN_USERNAME_CACHE, key = "#accountId")
    public void removeAmazonAdminUsernameCache(String accountId) {
        logger.debug("Invalidate admin IAM user name cache for account {} on platform Amazon.", accountId);
    }

    /**
     * The tenant id comes first, e.g. tenant "t1" and user "bob" give "t1/bob".
     */
    @CacheEvict(cacheNames = AMZ_IAM_USERNAME_CACHE, key = "#vcdTenantId + '/' + #vcdUsername")
    public void removeAmazonIamUsernameCache(String vcdTenantId, String vcdUsername) {
        logger.debug("Invalidate IAM user name cache for vCD user {} in tenant {} on platform Amazon.", vcdUsername, vcdTenantId);
    }

    @CacheEvict(cacheNames = AMZ_ACCOUNT_ID_CACHE, key = "#tenantId")
    public void removeAmazonAccountIdCache(String tenantId) {
        logger.debug("Invalidate accountId cache for vCD tenant {} on platform Amazon.", tenantId);
    }

    /**
     * Only the entry for this tenant is removed.
     */
    @CacheEvict(cacheNames = VCLOUD_MULTISITE_METADATA_CACHE, key = "#tenantId")
    public void removeRemoteTenantMetadataCache(String tenantId) {
        logger.debug("Invalidate metadata cache for vCD tenant {}.", tenantId);
    }

    /**
     * Evicts the key that includes the user id on every platform. On AMAZON, as reported by
     * ContextHolder, it also evicts the key without the user id, because clients may be stored
     * under either form.
     */
    public void removeS3ClientCache(String userId, String accessKey, String region, String username) {
        removeS3ClientCacheWithUserId(userId, accessKey, region, username);
        if (PlatformType.AMAZON == ContextHolder.getPlatformType()) {
            removeS3ClientCacheWithoutUserId(accessKey, region, username);
        }
    }

    /**
     * The key has the form userId/accessKey/region, e.g. "u1/AK1/us-east-1"; username is used only
     * in the log.
     */
    @CacheEvict(cacheNames = S3_CLIENT_CACHE, key = "#userId + '/' + #accessKey + '/' + #region")
    private void removeS3ClientCacheWithUserId(String userId, String accessKey, String region, String username) {
        logger.debug("Invalidate s3 client cache with access key {} for vCD user {}|{} on region {}.", accessKey, username, userId, region);
        // This string must match the annotation's key expression, since it is the key the cache
        // lookup uses.
        evictS3Client(userId + "/" + accessKey + "/" + region);
    }

    // Remove the cache entry keyed without userId, used on AWS.
    @CacheEvict(cacheNames = S3_CLIENT_CACHE, key = "#accessKey + '/' + #region")
    private void removeS3ClientCacheWithoutUserId(String accessKey, String region, String username) {
        logger.debug("Invalidate s3 client cache with access key {} for vCD user {} on region {}.", accessKey, username, region);
        // The key has the form accessKey/region, e.g. "AK1/us-east-1".
        evictS3Client(accessKey + "/" + region);
    }

    // Private methods are called directly, not through the proxy, so evict from the cache here.
    private static void evictS3Client(String key) {
        // Before the context is set there is no CacheManager to look up, so nothing is evicted and
        // nothing fails.
        if (null == ac) {
            return;
        }
        // getCache returns null when no cache by that name is set up; in that case eviction is
        // skipped.
        Cache cache = ac.getBean(CacheManager.class).getCache(S3_CLIENT_CACHE);
        if (null != cache) {
            cache.evict(key);
        }
    }

    /**
     * The key is the org id, a slash and the cluster id, e.g. "org1/c7".
     */
    @CacheEvict(cacheNames = K8S_CSE_CLUSTER_CONFIG_CACHE, key = "#orgId + '/' + #clusterId")
    public void removeCseConfigCache(String orgId, String clusterId) {
        logger.debug("Invalidate Cse Config Cache with orgId {} and clusterId {}.", orgId, clusterId);
    }

    /**
     * Clears every cached ECS preference entry, not just one key.
     */
    @CacheEvict(cacheNames = ECS_PREFERENCES, allEntries = true)
    public void removeEcsPreferences() {
        logger.debug("Invalidate ECS preferences");
    }

    /**
     * Clears every admin session at once; there is no method here that evicts a single one.
     */
    @CacheEvict(cacheNames = ADMIN_SESSION_CACHE, allEntries = true)
    public void removeAdminSessionCache() {
        logger.debug("Invalidate admin session cache.");
    }

}
