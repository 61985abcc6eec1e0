/*
 * Connects the generic platform service to an OSIS extension platform, reaching it through
 * OsisClient and the admin client and keeping tenant and user mappings in local repositories. At
 * startup it sets up a bearer token when the platform advertises that auth mode, then hands off to
 * the superclass. Capability reporting merges the superclass capabilities with the platform's own
 * S3 exclusions and its not-implemented APIs. Tenant and user ids are read first from the alias
 * and user-mapping repositories; on a miss OsisClient is asked, and the answer is written back for
 * later lookups. Anonymous and bucket-logging identities are cached in osisPlatformCache.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.client.impl.OsisApiClientFactory;
import com.vmware.voss.client.impl.OsisClient;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.data.model.EntityAliasInfo;
import com.vmware.voss.data.model.PlatformUserMapping;
import com.vmware.voss.data.repository.PlatformUserMappingRepository;
import com.vmware.voss.error.NotImplementedException;
import com.vmware.voss.model.AliasType;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.Platform;
import com.vmware.voss.model.PlatformsCaps;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantAlias;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.VisibleTenants;
import com.vmware.voss.model.internal.ExtensionPlatformInfo;
import com.vmware.voss.model.internal.StorageTenant;
import com.vmware.voss.model.internal.StorageUser;
import com.vmware.voss.model.internal.UserMapping;
import com.vmware.voss.service.PlatformService;
import com.vmware.voss.service.UserExchangeService;
import com.vmware.voss.utils.OsisUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnPlatform(platforms = PlatformType.OSIS, type = PlatformService.class)
public class OsisPlatformService extends PlatformServiceImpl {
  private static final Logger logger = LoggerFactory.getLogger(OsisPlatformService.class);
  /**
   * Returned by getAnonymousId when the platform reports a blank anonymous id.
   */
  private final static String DEFAULT_ANONYMOUS_ID = "ANONYMOUS"; // fallback default
  private final static String DEFAULT_ANONYMOUS_NAME = "ANONYMOUS"; // fallback default
  @Autowired OsisClient osisClient;
  @Autowired OsisApiClientFactory osisApiClientFactory;
  @Autowired PlatformUserMappingRepository platformUserMappingRepository;
  @Autowired UserExchangeService userExchangeService;
  @Autowired S3CredentialServiceHelper s3CredentialServiceHelper;
  /**
   * Filled lazily by isIam from the platform info; null means the platform has not been asked yet.
   */
  private Boolean isIam = null;

  /**
   * OSIS-specific initialization
   */
  @Override
  public void afterPropertiesSet() {
    // initialize the access token if auth mode is BEARER
    if (osisClient.getInfo().getAuthModes()
        .contains(ExtensionPlatformInfo.ExtensionPlatformAuthMode.BEARER)) {
      // The refresh token comes only from the first configured OSIS platform, and the access token
      // is fetched before super.afterPropertiesSet runs, so it is already in place for any
      // platform calls made during superclass initialization.
      osisApiClientFactory.initRefreshToken(appEnv.getOsisRefreshToken(appEnv.getOsisPlatforms().get(0)));
      osisApiClientFactory.refreshAccessToken(null);
    }
    super.afterPropertiesSet();
  }

  @Override
  public PlatformsCaps getPlatformsCaps() {
    // Wraps the superclass capability map in a new PlatformsCaps and makes sure an entry exists
    // under the OSIS platform name, so the puts below always have a target.
    PlatformsCaps platformsCaps = new PlatformsCaps(super.getPlatformsCaps().getMap());
    ExtensionPlatformInfo extensionPlatformInfo = osisClient.getInfo();
    PlatformsCaps.ApisCaps apisCaps = osisClient.getS3Capabilities();
    String platformName = getPlatformName(PlatformType.OSIS);

    if (! platformsCaps.getMap().containsKey(platformName)) {
      platformsCaps.getMap().put(platformName, new PlatformsCaps.ApisCaps());
    }

    // Each S3 exclusion reported by the platform replaces any exclusion already stored for this
    // platform under the same key.
    apisCaps.getExclusions().forEach((k, v) -> {
      PlatformsCaps.ApiExclusion exclusion =
          platformsCaps.getMap().get(platformName).getExclusions().put(k, v);
    });

    // If PutObject is excluded entirely, or excluded whenever the x-amz-server-side-encryption
    // header is sent, the tenant SSE config API is excluded as well, because uploads on this
    // platform cannot carry server-side encryption.
    if (apisCaps.getExclusions().containsKey("s3_put_object") && (
        apisCaps.getExclusions().get("s3_put_object").isOverallExcluded() ||
            apisCaps.getExclusions().get("s3_put_object").getByHeaders()
                .contains("x-amz-server-side-encryption"))) {
      platformsCaps.getMap().get(platformName).getExclusions()
          .put("get_tenant_sse_config", new PlatformsCaps.ApiExclusion());
    }

    // check if any of the api is not implemented
    extensionPlatformInfo.getNotImplemented().stream()
                         .map(OsisUtil::getMappedOseApiCode)
                         .filter(CollectionUtils::isNotEmpty)
                         .flatMap(Collection::stream)
                         .forEach(oseApiCode -> {
                           // Each API the platform lists as not implemented maps to zero or more
                           // OSE API codes. Every code receives an empty exclusion, which replaces
                           // any earlier entry for that code.
                           PlatformsCaps.ApiExclusion exclusion =
                               platformsCaps.getMap().get(platformName).getExclusions()
                                   .put(oseApiCode, new PlatformsCaps.ApiExclusion());
                         });

    return platformsCaps;
  }

  /**
   * Listing platforms is not supported for OSIS, so every call throws NotImplementedException.
   */
  public Page<Platform> getPlatforms(long offset, long limit, String filter) {
    throw new NotImplementedException();
  }

  /**
   * Sets the group id to the aliased storage tenant id, which is null when neither the alias table
   * nor the platform knows the tenant. It adds the tenant's own id to the mapped ids, upserts
   * through the admin client, and then aligns the stored alias with the returned group id.
   */
  public StorageTenant createOrUpdateTenant(Tenant tenant, boolean enabled) {
    StorageTenant t = StorageTenant.fromTenant(tenant);
    t.setGroupId(this.getStorageTenantId(tenant));
    t.getMappedTenantIds().add(tenant.getId());
    StorageTenant result = getAdminClient().createOrUpdateTenant(t, enabled);
    this.updateTenantEntityAlias(tenant, result);

    return result;
  }

  /**
   * If looking up the tenant by its entity id returns null, the tenant is created and enabled
   * first, so the user is always created under an existing storage tenant's group id.
   */
  public StorageUser createUser(TenantUser tenantUser) {
    StorageTenant osisTenant = osisClient.getTenantByCdTenantId(tenantUser.getTenant().getId());
    if (osisTenant == null) {
      osisTenant = this.createOrUpdateTenant(tenantUser.getTenant(), true);
    }
    return osisClient.createUser(osisTenant.getGroupId(), tenantUser);
  }

  /**
   * Get mapped tenant ids based on the alias of entity
   */
  public Set<VisibleTenants> getTenantIdsByAlias(String storageTenantId) {
    // Matches TENANT aliases whose value equals the storage tenant id and whose id contains the
    // current platform name. Each match becomes a VisibleTenants whose id is the entity id taken
    // from the alias id by rawStorageId. A null or empty result gives an empty set.
    List<EntityAliasInfo> aliasInfos = aliasRepository
        .findByAliasAndTypeAndIdContaining(storageTenantId,
            AliasType.TENANT,
            ContextHolder.getPlatformName());

    return CollectionUtils.isEmpty(aliasInfos)
        ? Collections.emptySet()
        : aliasInfos.stream().map(e ->
        new VisibleTenants()
            .withId(TenantAlias.rawStorageId(e.getId()))
            .withStorageTenantId(storageTenantId)
    ).collect(Collectors.toSet());
  }

  public String getUserAlias(String platform, String cdTenantId, String username) {
    // Builds a minimal tenant user from the tenant id and name, so the mapping lookup and platform
    // fallback of getStorageUserId apply unchanged.
    return getStorageUserId(TenantUser.fromTenantAndName(Tenant.fromId(cdTenantId), username));
  }

  /**
   * get the storage user id (mapped/aliased), by default its personal mapping
   */
  public String getStorageUserId(TenantUser tenantUser) {
    String username = tenantUser.getName();
    // A name the admin client treats as all users returns its all-users id at once, without any
    // mapping lookup.
    if (getAdminClient().isAllUsers(username)) {
      return getAdminClient().getAllUsers();
    }
    String tenantId = tenantUser.getTenant().getId();
    // A stored default mapping for this platform, tenant and user name is used before the platform
    // is asked.
    PlatformUserMapping mapping = platformUserMappingRepository
        .findFirstByPlatformAndTenantIdAndUserNameAndDefaultMapping(
            ContextHolder.getPlatformName(), tenantId, username, true);
    if (mapping != null) {
      return mapping.getPlatformUserId();
    }
    // On a mapping miss the platform is queried; null means it does not know the user either.
    StorageUser storageUser = osisClient.getUserByCdTenantIdUsername(tenantId, username);
    if (storageUser == null) {
      return null;
    }
    // The fetched user is passed to the user exchange service as a new mapping. The local user id
    // comes from the tenant user if set, otherwise from the credential helper by tenant and name.
    UserMapping userMapping = new UserMapping(
        storageUser.getTenantId(),
        username,
        tenantUser.getId() != null ? tenantUser.getId() : s3CredentialServiceHelper.getUserIdByName(tenantId, username),
        ContextHolder.getPlatformName(),
        storageUser.getPlatformTenantId(),
        storageUser.getPlatformUserId(),
        storageUser.getCanonicalUserId());
    userExchangeService.addUserMapping(userMapping);

    return storageUser.getPlatformUserId();
  }

  /**
   * Get the aliased storage tenant id of an entity tenant
   */
  public String getStorageTenantId(Tenant tenant) {
    // Alias ids combine the platform name with the entity tenant id; a stored alias is returned
    // without asking the platform.
    Optional<EntityAliasInfo> tenantAlias =
        aliasRepository.findById(combine(ContextHolder.getPlatformName(), tenant.getId()));
    if(tenantAlias.isPresent()){
      return tenantAlias.get().getAlias();
    }
    // get the tenant by cdTenantId from Osis as fallback
    StorageTenant storageTenant = osisClient.getTenantByCdTenantId(tenant.getId());
    // When neither an alias nor a platform tenant exists the result is null, and
    // createOrUpdateTenant then uses that null as the group id.
    if(storageTenant == null){
      return null;
    }
    // build new EntityAliasInfo and write it into DB
    EntityAliasInfo entityAliasInfo = new EntityAliasInfo();
    // The platform's group id is stored as a TENANT alias, so the next call for this tenant is
    // answered from the repository.
    entityAliasInfo.setAlias(storageTenant.getGroupId());
    entityAliasInfo.setId(combine(ContextHolder.getPlatformName(),tenant.getId()));
    entityAliasInfo.setType(AliasType.TENANT);
    aliasRepository.save(entityAliasInfo);

    return storageTenant.getGroupId();
  }

  /**
   * Any exception from the platform lookup yields false, and that false is cached under the user
   * id like any other result.
   */
  @Cacheable(cacheNames = "osisPlatformCache",
    key = "'OSIS/ISBUCKETLOGGINGID/' + #userId", sync = true)
  public boolean isBucketLoggingUser(String userId) {
    try {
      return userId != null && userId.equals(osisClient.getBucketLoggingId());
    } catch (Exception e) {
      logger.debug("Can't get bucket logging id", e);
      return false;
    }
  }

  /**
   * As with the bucket-logging check, a failed lookup yields false and is cached per user id.
   */
  @Cacheable(cacheNames = "osisPlatformCache",
      key = "'OSIS/ISANONYMOUSID/' + #userId", sync = true)
  public boolean isAnonymousId(String userId) {
    try {
      return userId != null && userId.equals(osisClient.getAnonymousId());
    } catch (Exception e) {
      logger.debug("Can't get anonymous user id", e);
      return false;
    }
  }

  /**
   * Cached under one fixed key, so the platform is asked at most once until eviction; a blank id
   * falls back to ANONYMOUS.
   */
  @Cacheable(cacheNames = "osisPlatformCache",
      key = "'OSIS/GETANONYMOUSID'", sync = true)
  public String getAnonymousId() {
    String id = osisClient.getAnonymousId();
    return StringUtils.isNoneBlank(id) ? id : DEFAULT_ANONYMOUS_ID;
  }

  /**
   * Cached under one fixed key; a blank platform name falls back to ANONYMOUS.
   */
  @Cacheable(cacheNames = "osisPlatformCache",
      key = "'OSIS/GETANONYMOUSNAME'", sync = true)
  public String getAnonymousName() {
    String name = osisClient.getAnonymousName();
    return StringUtils.isNoneBlank(name) ? name : DEFAULT_ANONYMOUS_NAME;
  }

  /**
   * Replaces, not merges, the tenant's mapped ids with the entity ids of every alias pointing at
   * its group id, each passed through stripPlatformPrefix; a null tenant is left as is.
   */
  protected void setMappedTenantIds(StorageTenant t) {
    if (t == null) {
      return;
    }
    String storageGroupId = t.getGroupId();
    Set<String> mappedTenantIds = getTenantIdsByAlias(storageGroupId)
        .stream().map(VisibleTenants::getId).collect(Collectors.toSet());
    t.setMappedTenantIds(mappedTenantIds.stream()
        .map(this::stripPlatformPrefix)
        .collect(Collectors.toSet()));
  }

  public boolean isIam() {
    // The first call stores its answer; missing info or a null iam flag counts as false and is
    // stored too, so the platform is not asked again.
    if (isIam == null) {
      ExtensionPlatformInfo extensionPlatformInfo = osisClient.getInfo();
      isIam = extensionPlatformInfo != null && extensionPlatformInfo.getIam() != null
          && extensionPlatformInfo.getIam();
    }
    return isIam;
  }

  /**
   * Writes only when the row is missing or its alias differs from the returned group id, so repeat
   * calls for an unchanged tenant save nothing. Also called by OsisTenantServiceImpl after its own
   * admin-client upsert.
   */
  public void updateTenantEntityAlias(Tenant tenant, StorageTenant result) {
    // insert a new entity alias if it does not exist; update it if its value does not match
    EntityAliasInfo eai = aliasRepository.findById(combine(ContextHolder.getPlatformName(), tenant.getId())).orElse(null);
    if (eai == null) {
      eai = new EntityAliasInfo();
      eai.setId(combine(ContextHolder.getPlatformName(), tenant.getId()));
      eai.setAlias(result.getGroupId());
      eai.setType(AliasType.TENANT);
      aliasRepository.save(eai);
    } else if (!eai.getAlias().equals(result.getGroupId())) {
      eai.setAlias(result.getGroupId());
      aliasRepository.save(eai);
    }
  }

}
