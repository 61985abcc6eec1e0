/*
 * Keeps a local table that maps tenant users to storage-platform users for the platform named in
 * ContextHolder, and answers lookups mostly through CacheableUserExchangeService. After Spring
 * injection, afterPropertiesSet resolves the platform-specific AdminClient and CredentialService,
 * so those two fields are usable only after startup. The main write path is
 * getOrCreatePlatformTenantUser: it fetches or creates the storage user, deletes stale mappings,
 * attaches S3 keys under a system-job context, and then records the default mapping through
 * addUserMapping. Almost every query and write is scoped by the current platform name, which is
 * read from ContextHolder on each call.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.client.AdminClient;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.data.model.PlatformUserMapping;
import com.vmware.voss.data.repository.EntityAliasRepository;
import com.vmware.voss.data.repository.PlatformUserMappingRepository;
import com.vmware.voss.data.repository.TenantInfoRepository;
import com.vmware.voss.data.repository.UserKeyInfoRepository;
import com.vmware.voss.data.repository.impl.PlatformUserMappingRepositoryHelper;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.factory.PlatformBeanFactory;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.Key;
import com.vmware.voss.model.internal.StorageUser;
import com.vmware.voss.model.internal.UserMapping;
import com.vmware.voss.service.CredentialService;
import com.vmware.voss.service.PlatformService;
import com.vmware.voss.service.TenantAliasService;
import com.vmware.voss.service.TenantService;
import com.vmware.voss.service.UserExchangeService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.HttpClientErrorException;

/**
 * UserExchange Service Base layer for common class and method.
 */
public abstract class UserExchangeServiceBase implements UserExchangeService, InitializingBean {
   /**
    * Holds the client for the platform returned by platform(); it stays null until
    * afterPropertiesSet runs.
    */
   protected AdminClient adminClient;
   protected CredentialService credentialService;

   @Autowired
   protected PlatformBeanFactory platformBeanFactory;

   @Autowired
   protected CacheableUserExchangeService cacheableExchangeService;

   @Autowired
   protected PlatformUserMappingRepository mappingRepository;

   @Autowired
   protected UserKeyInfoRepository keyInfoRepository;

   @Autowired
   private EntityAliasRepository aliasRepository;

   @Autowired
   protected TenantAliasService tenantAliasService;

   @Autowired
   private PlatformService platformService;

   @Autowired
   protected TenantInfoRepository tenantInfoRepository;

   @Autowired
   protected TenantService tenantService;

   @Autowired
   protected PlatformUserMappingRepositoryHelper helper;

   /**
    * Subclasses supply the logger, so getCredential and createLocalStorageUser log under the
    * subclass's category.
    */
   protected abstract Logger logger();

   public void afterPropertiesSet() throws Exception {
      adminClient = platformBeanFactory.getPlatformBean(platform(), AdminClient.class);
      credentialService = platformBeanFactory.getPlatformBean(platform(), CredentialService.class);
   }

   /**
    * Get user mapping from db/cache. If not found, create user mapping.
    */
   public UserMapping getMappingByUserId(String tenantId, String userId, String userName) {
      // Always passes true as the last flag, whereas getMappingByIdOrName passes true only when
      // the user already has a stored mapping and a live credential.
      return this.cacheableExchangeService.getMappingByUserInfo(tenantId, userId, ContextHolder.getPlatformName(), userName, true);
   }

   public UserMapping getMappingByCanonicalId(String tenantId, String canonicalId) {

      return this.cacheableExchangeService.getMappingByCanonicalIdBasedOnTenant(tenantId, canonicalId, ContextHolder.getPlatformName());
   }

   public UserMapping getMappingByIdOrName(String tenantId, String userId, String userName) {
      return this.cacheableExchangeService.getMappingByUserInfo(tenantId, userId, ContextHolder.getPlatformName(), userName, hasUserExchange(tenantId, userId));
   }

   private boolean hasUserExchange(String tenantId, String userId) {
      // Reads the database copy rather than the cache, so the check reflects the stored state.
      UserMapping userMapping = this.cacheableExchangeService.getUserMappingByUserIdFromDB(tenantId, userId, ContextHolder.getPlatformName());
      // Checks the credential using the tenant and user name from the stored mapping, not the
      // caller's arguments.
      return userMapping != null && hasCredential(userMapping.getTenantId(), userMapping.getUserName());
   }

   private boolean hasCredential(String tenantId, String username) {
      // Credentials are owned by the platform alias, so the name is translated before the key
      // lookup.
      username = this.tenantAliasService.getUserAlias(ContextHolder.getPlatformName(), tenantId, username);
      // Counts only USER-type keys that are not marked deleted; an empty or null result means no
      // credential.
      return !CollectionUtils.isEmpty(this.keyInfoRepository.findByOwnerAndStorageTenantIdAndTypeAndDeletedFalse(username, tenantId, S3Credential.S3CredentialType.USER));
   }

   public List<UserMapping> getMappingsByCanonicalIds(Set<String> canonicalIds, String tenantId) {
      // Each canonical id is looked up on its own; ids without a mapping are dropped, so the
      // result can be shorter than the input.
      return canonicalIds.stream().map(c ->
            this.cacheableExchangeService.getMappingByCanonicalId(c, ContextHolder.getPlatformName(), tenantId))
            .filter(Objects::nonNull).collect(Collectors.toList());
   }

   @Transactional
   public void addUserMapping(UserMapping mapping) {
      // Since && binds tighter than ||, this returns early for any non-default mapping and for any
      // non-blank user id that starts with "Remote:". Only local default mappings are persisted.
      if (!mapping.isDefaultMapping() || Strings.isNotBlank(mapping.getUserId()) && mapping.getUserId().startsWith("Remote:")) {
         return;
      }

      // An exact match on tenant, user, storage user and canonical id makes the call a no-op, so
      // repeated calls do not churn rows.
      if (this.mappingRepository.findByTenantIdAndUserIdAndAndPlatformUserIdAndPlatformCanonicalId(
            mapping.getTenantId(), mapping.getUserId(), mapping.getStorageUserId(), mapping.getCanonicalId()).isPresent()) {
         return;
      }

      // Deletes every other mapping of this user in the tenant on the current platform before
      // saving, so the user keeps one row per platform. @Transactional keeps the deletes and the
      // save together.
      this.mappingRepository.findByUserIdAndTenantIdAndPlatform(mapping.getUserId(), mapping.getTenantId(), ContextHolder.getPlatformName())
         .forEach(m -> this.mappingRepository.delete(m));

      this.mappingRepository.save(PlatformUserMapping.fromMapping(mapping));
   }

   @Transactional
   public void removeUserMappings(List<String> userIds) {
      // Removes each user's mappings on the current platform across all tenants.
      userIds.forEach(u -> this.mappingRepository.findByUserIdAndPlatform(u,
            ContextHolder.getPlatformName()).forEach(m -> this.mappingRepository.delete(m)));
   }

   /**
    * Add the legacyUser mapping. Ex: iam/otherbucketwriter from iam1.
    */
   public void addLegacyStorageUser(String tenantId, String primaryUserId, String legacyUserId, String legacyCanonicalId) {
      // Only the CLOUDIAN platform type records legacy users; on other platforms the call does
      // nothing.
      if (PlatformType.CLOUDIAN == ContextHolder.getPlatformType()) {
         if (this.mappingRepository.findByTenantIdAndAndPlatformUserIdAndPlatformCanonicalId(tenantId, legacyUserId, legacyCanonicalId).isPresent()) {
            return;
         }

         // The primary user's first mapping serves as the template. If the primary user has no
         // mapping, nothing is saved.
         PlatformUserMapping m = this.mappingRepository.findFirstByUserId(primaryUserId);
         if (m != null) {
            this.mappingRepository.save(PlatformUserMapping.newPlatformMapping(m, ContextHolder.getPlatformName(), legacyUserId, legacyCanonicalId));
         }
      }
   }

   public UserMapping getMappingByTenantIdAndPlatformCanonicalId(String tenantId, String platformCanonicalId) {
      // Returns null when no row matches.
      return this.mappingRepository.findByTenantIdAndPlatformCanonicalId(tenantId, platformCanonicalId)
            .map(this::toUserMapping).orElse(null);
   }

   public UserMapping getMappingByPlatformCanonicalId(String storageCanonicalId, String tenantId) {
      return toUserMapping(this.helper.getPlatformUserMappingWithCanonicalId(storageCanonicalId, tenantId));
   }

   public boolean isBucketLoggingUser(String userId) {
      return this.platformService.isBucketLoggingUser(userId);
   }

   protected StorageUser getOrCreatePlatformTenantUser(TenantUser user) {
      // A 404 from the platform yields null and leads to creation; other HTTP client errors
      // propagate.
      StorageUser u = tryGetUser(user);

      if (u == null) {
         // Remote users get null here, so the mapping block below is skipped and null is returned.
         u = createLocalStorageUser(user);
      } else if (!u.isActive()) {
         //get user but not active, sync the state.
         this.platformService.enableUser(user);
      }

      if (u != null) {
         // clean all user exchange before add new user mapping.
         cleanUserMapping(user, u.getTenantId());

         // Remembers whether the caller was already in a system-job context, so the finally block
         // clears only a context this method set.
         boolean systemJobContext = ContextHolder.isSystemJobContext();
         try {
            if (!systemJobContext) {
               ContextHolder.setSystemJobContext();
            }

            // Keys are attached only for active users and never during a system sync.
            if (user.isActive() && !ContextHolder.isSystemSyncContext()) {
               setUserS3Credential(user, u);
            }
         } finally {
            if (!systemJobContext) {
               ContextHolder.clearSystemJobContext();
            }
         }

         //the platform returns the default storage userId for the user,
         //so we know whether this is the default mapping and store it
         //in the local db.
         String defaultStorageUserId = this.platformService.getStorageUserId(TenantUser.fromTenantAndName(user.getTenant(), user.getName()));
         // The default flag is true when this storage user id equals the one the platform reports
         // for the tenant and name. For example, a storage user "alice" with a reported default of
         // "alice" is stored, while any other id yields a non-default mapping, which
         // addUserMapping ignores.
         UserMapping userMapping = new UserMapping(u.getTenantId(), user.getName(), user.getId(),
               ContextHolder.getPlatformName(), u.getPlatformTenantId(), u.getPlatformUserId(),
               u.getCanonicalUserId(), u.getPlatformUserId().equals(defaultStorageUserId));
         this.addUserMapping(userMapping);
      }
      return u;
   }

   /**
    * Get the S3Credential, or null if it cannot be loaded.
    */
   protected S3Credential getCredential(String tenantId, String username, String accessKey) {
      // Any failure, including an exception from the lookup, is logged and turned into a null
      // return.
      try {
         S3Credential s3Credential = credentialService.getCredential(tenantId, username, accessKey);
         logger().debug("Got the immutable key {} [active={}] for user {}.", s3Credential.getAccessKey(), s3Credential.isActive(), username);
         return s3Credential;
      } catch (Exception e) {
         logger().warn(String.format("Fail to get the immutable S3 key %s", accessKey), e);
      }
      return  null;
   }
   //create local user, remote users are skipped.
   private StorageUser createLocalStorageUser(TenantUser user) {
      if (user.isRemote()) {
         return null;
      }
      StorageUser u = this.platformService.createUser(user);
      logger().debug("Created a new storage user {} in tenant {}", u.getUserId(), u.getTenantId());
      return u;
   }

   private StorageUser tryGetUser(TenantUser user) {
      try {
         return this.platformService.getUser(user);
      } catch (HttpClientErrorException ex) {
         // Only NOT_FOUND is treated as absence; every other status is rethrown unchanged.
         if (ex.getStatusCode() == HttpStatus.NOT_FOUND) {
            return null;
         }
         throw (ex);
      }
   }

   protected void setUserS3Credential(TenantUser user, StorageUser storageUser) {
      // Paired keys on the tenant user take priority, but only when both the access key and the
      // secret key are present.
      if (user.getPairedAccessKey() != null && user.getPairedSecretKey() != null) {
         setS3Keys(storageUser, user.getPairedAccessKey(), user.getPairedSecretKey());
         return;
      }

      String tenantId = user.getTenant().getId();
      String userIdentifier = getUserIdentifier(user);
      // An immutable credential is tried first; a candidate credential is promoted only when none
      // is found.
      S3Credential s3Credential = this.credentialService.getImmutableCredential(tenantId, user.getStorageTenantId(), userIdentifier, user.getStorageUserId());
      if (s3Credential == null) {
         //change candidate to active if found one.
         s3Credential =  this.credentialService.promoteCandidateCredential(tenantId, userIdentifier);
      }

      setS3Keys(storageUser, s3Credential.getAccessKey(), s3Credential.getSecretKey());
   }

   /**
    * Subclasses may override this to key credentials by something other than the user name.
    */
   protected String getUserIdentifier(TenantUser user) {
      return user.getName();
   }

   private void setS3Keys(StorageUser user, String accessKey, String secretKey) {
      // A fresh Key replaces any key already on the storage user.
      user.setKey(new Key());
      user.getKey().setAccessKey(accessKey);
      user.getKey().setSecretKey(secretKey);
   }

   protected UserMapping toUserMapping(PlatformUserMapping mapping) {
      return this.cacheableExchangeService.toUserMapping(mapping, ContextHolder.getPlatformName());
   }

   /**
    * Make sure there is only userExchange for the default platformUserId.
    */
   public void cleanUserMapping(TenantUser user, String tenantId) {
      // Remote users, marked by the "Remote:" id prefix, have no local mappings to clean.
      if (Strings.isNotBlank(user.getId()) && user.getId().startsWith("Remote:")) {
         return;
      }
      // Stored mappings carry the alias as their platform user id, so the name is translated
      // before the query.
      String platformUserId = tenantAliasService.getUserAlias(ContextHolder.getPlatformName(), tenantId, user.getName());
      List<PlatformUserMapping> mappings = this.mappingRepository.findByPlatformUserIdAndTenantIdAndPlatform(
            platformUserId, tenantId, ContextHolder.getPlatformName());
      if (!CollectionUtils.isEmpty(mappings)) {
         // Keeps the mappings that belong to this user's id and deletes the ones owned by other
         // user ids. When the user id is null, nothing is deleted.
         mappings.stream().filter(m -> user.getId() != null && !user.getId().equals(m.getUserId()))
               .forEach(m -> this.mappingRepository.delete(m));
      }
   }

   public List<UserMapping> getUserMappingsByTenantId(String tenantId, boolean isDefault) {
      // A null repository result becomes an empty list.
      return Optional.ofNullable(this.mappingRepository.findAllByTenantIdAndPlatformAndDefaultMapping(tenantId, ContextHolder.getPlatformName(), isDefault))
            .orElse(Collections.emptyList()).stream().map(m -> toUserMapping(m)).collect(Collectors.toList());
   }

   public List<UserMapping> getUserMappingsByUsername(String tenantId, String username) {
      return Optional.ofNullable(this.mappingRepository.findByUserNameAndTenantIdAndPlatform(username, tenantId, ContextHolder.getPlatformName()))
            .orElse(Collections.emptyList()).stream().map(m -> toUserMapping(m)).collect(Collectors.toList());
   }

   /**
    * Throws ForbiddenException on the first non-default mapping whose storage user already has any
    * mapping. Because saveAll runs only at the end, mappings queued earlier in the same call are
    * not saved.
    */
   public void addMappingsWithDefaultSetting(List<UserMapping> mappings, boolean includeDefaultSetting) {
      List<PlatformUserMapping> platformUserMapping = new ArrayList<PlatformUserMapping>();
      mappings.forEach(m -> {
         if (!m.isDefaultMapping() && !this.mappingRepository.findByPlatformUserIdAndTenantIdAndPlatform(m.getStorageUserId(), m.getTenantId(), m.getPlatformName()).isEmpty()) {
            throw new ForbiddenException("ERROR_STORAGE_USER_MAPPING_EXISTS", m.getStorageUserId(), m.getTenantId());
         }

         // Default mappings are added only when includeDefaultSetting is true, and exact
         // duplicates of existing rows are skipped.
         if ((includeDefaultSetting || !m.isDefaultMapping()) && !this.mappingRepository.findByTenantIdAndUserIdAndAndPlatformUserIdAndPlatformCanonicalId(
               m.getTenantId(), m.getUserId(), m.getStorageUserId(), m.getCanonicalId()).isPresent()) {
            platformUserMapping.add(PlatformUserMapping.fromMappingWithDefaultSetting(m));
         }
      });
      this.mappingRepository.saveAll(platformUserMapping);
   }

   /**
    * Deletes only the non-default mappings for the user and returns the deleted rows; default
    * mappings stay in place.
    */
   public List<PlatformUserMapping> cleanCustomizedMappings(String tenantId, String username) {
      List<PlatformUserMapping> mappings = this.mappingRepository.findByUserNameAndTenantIdAndPlatform(username, tenantId, ContextHolder.getPlatformName());
      if (!CollectionUtils.isEmpty(mappings)) {
         List<PlatformUserMapping> customizedMappings = mappings.stream().filter(m -> !m.isDefaultMapping()).collect(Collectors.toList());
         this.mappingRepository.deleteAll(customizedMappings);
         return customizedMappings;
      }
      return Collections.emptyList();
   }

}
