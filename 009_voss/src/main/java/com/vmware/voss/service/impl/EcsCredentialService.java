/*
 * Manages S3 access keys on ECS under one of two strategies, chosen by
 * EcsCommonUtil.isIamUserStrategy(): keys of IAM users, or keys of object users. Keys whose id
 * EcsCommonUtil.isEcsObjectUserId recognises are handled the object-user way even under the IAM
 * strategy. Each key lives on the storage platform (reached through platformService and
 * adminClient, inherited from S3CredentialServiceBase), in a UserKeyInfo record in the database,
 * and in OssCaches. Create, rotate and remove therefore touch all three places. Listing and
 * refresh add database records for platform keys they have not seen, and getImmutableCredential
 * falls back to a forced rotation when the database has no usable key.
 */
package com.vmware.voss.service.impl;

import static com.vmware.voss.PlatformType.ECS;

import com.amazonaws.services.identitymanagement.model.NoSuchEntityException;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.config.OssCaches;
import com.vmware.voss.data.model.PlatformUserMapping;
import com.vmware.voss.data.model.UserKeyInfo;
import com.vmware.voss.data.repository.PlatformUserMappingRepository;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.error.NotImplementedException;
import com.vmware.voss.model.CredentialRequest;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.service.CredentialService;
import com.vmware.voss.util.EcsCommonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Credential service for ECS. The S3 keys are managed in two different ways:
 * <ul>
 *   <li>Keys of IAM User</li>
 *   <li>Keys of Object User</li>
 * </ul>
 */
@Service
@ConditionalOnPlatform(platforms = ECS, type = CredentialService.class)
public class EcsCredentialService extends S3CredentialServiceBase {

   private static final Logger logger = LoggerFactory.getLogger(EcsCredentialService.class);

   public static final int DEFAULT_SECRET_KEY_SIZE = 1;

   /**
    * Used only during IAM rotation, to find the user id and platform user id that key the cached
    * ECS user credential to evict.
    */
   @Autowired
   PlatformUserMappingRepository userMappingRepository;

   @Override
   public S3Credential createCredential(String tenantId, String username, CredentialRequest request) {
      s3CredentialServiceHelper.validateUser(username);

      // A null request is allowed and means no storage user id was requested.
      return s3CredentialServiceHelper.createUserKey(tenantId,
         username,
         request == null ? null : request.getStorageUserId(),
         platform().name()
      );
   }

   @Override
   public S3Credential getCredential(String tenantId, String username, String accessKey) {
      UserKeyInfo keyInfo = s3CredentialServiceHelper.getUserKeyInfoAndValidate(username, accessKey, false);
      if (!EcsCommonUtil.isIamUserStrategy() || EcsCommonUtil.isEcsObjectUserId(accessKey)) {
         S3Credential s3Credential = adminClient.getUserS3Credential(accessKey);
         s3CredentialServiceHelper.populateProperties(keyInfo, s3Credential, tenantId);
         return s3Credential;
      } else {
         return credentialConverter.fromPO(keyInfo, platform().name());
      }
   }

   @Override
   @Transactional(isolation = Isolation.READ_COMMITTED)
   public S3Credential getOrCreateCredential(String tenantId, String username, boolean force) {
      List<S3Credential> s3Credentials = refreshS3CredentialsByType(tenantId, username, null);
      return s3CredentialServiceHelper.getOrCreateCredentialByUsername(s3Credentials,
         tenantId, username, ECS.name());
   }

   @Override
   public S3Credential activateCredential(String tenantId, String username, String accessKey) {
      throw new NotImplementedException();
   }

   @Override
   public S3Credential deactivateCredential(String tenantId, String username, String accessKey) {
      throw new NotImplementedException();
   }

   @Override
   public void deactivateAllCredential(String tenantId, String username, List<S3Credential> s3Credentials) {
      throw new NotImplementedException();
   }

   @Override
   public UserKeyInfo getUserKeyInfo(String accessKey) {
      if (EcsCommonUtil.isIamUserStrategy()) {
         return s3CredentialServiceHelper.getCompleteKeyInfoFromDb(accessKey);
      } else {
         return super.getUserKeyInfo(accessKey);
      }
   }

   @Override
   public void removeCredential(String tenantId, String username, String accessKey) {
      if (EcsCommonUtil.isIamUserStrategy() && !EcsCommonUtil.isEcsObjectUserId(accessKey)) {
         Tenant tenant = Tenant.fromId(tenantId);
         TenantUser tenantUser = TenantUser.fromTenantAndName(tenant, username);
         platformService.removeUserS3Credential(tenantUser, accessKey);
         s3CredentialServiceHelper.removeByAccessKey(accessKey);
      } else {
         try {
            S3Credential s3Credential = getCredential(tenantId, username, accessKey);
            if (s3Credential == null) {
               // No key is associated with this user, we return immediately.
               return;
            }
            adminClient.removeUserS3Credential(tenantId, accessKey, s3Credential.getSecretKey());
         } catch (NotFoundException e) {
            // A key already gone from the platform is only logged, so the database record is still
            // cleaned up.
            logger.warn("S3 key {} is not found in storage platform.", accessKey);
         } finally {
            // Runs on every outcome, including the early return and exceptions other than
            // NotFoundException, so the database record is always removed.
            s3CredentialServiceHelper.removeByAccessKey(accessKey);
         }
      }
   }

   @Override
   public S3Credential rotateCredential(String tenantId, String username, String accessKey, boolean force) {
      if (EcsCommonUtil.isIamUserStrategy()) {
         if (EcsCommonUtil.isEcsObjectUserId(accessKey)) {
            throw new BadRequestException(
               ErrorCategory.INVALID_REQUEST,
               "ERROR_ROTATE_OBJECT_USER_KEY_NOT_ALLOWED",
               accessKey, username, tenantId);
         }
         return rotateCredentialForIamUser(tenantId, username, accessKey, force);
      } else {
         return rotateCredentialForObjectUser(tenantId, username, accessKey);
      }
   }

   private S3Credential rotateCredentialForIamUser(
      final String storageTenantId, final String username, final String oldAccessKey, boolean force) {
      return rotateCredentialForIamUser(storageTenantId, username, oldAccessKey, force, null);
   }

   private S3Credential rotateCredentialForIamUser(
      final String storageTenantId, final String username, final String oldAccessKey, boolean force,
      final String requestedStorageUserId) {
      if (logger.isDebugEnabled()) {
         logger.debug("Trying rotate credential for IAM user {} in AWS account {} with access key {}.",
            username, storageTenantId, oldAccessKey);
      }
      // A non-blank old key must have a live database record, or getStorageUserId throws
      // NotFoundException; its storage user id may still be null. When it is null, the default id
      // built from the encoded username and the storage tenant id is used.
      String storageUserIdFromDb = StringUtils.isNotBlank(oldAccessKey)
         ? getStorageUserId(oldAccessKey, username) : requestedStorageUserId;

      // Use default value used for VOSS only IAM User without custom label
      final String storageUserId = storageUserIdFromDb != null ? storageUserIdFromDb :
         PlatformType.ECS.toStorageUserId(PlatformType.ECS.encodeUsername(username), storageTenantId);

      // Remove old key from cache and DB.
      if (StringUtils.isNotBlank(oldAccessKey)) {
         // The mapping supplies the ids under which the ECS user credential is cached, so it must
         // be read before eviction.
         PlatformUserMapping userMapping = userMappingRepository.findFirstByPlatformAndTenantIdAndUserNameAndPlatformUserId(
            ECS.name(), storageTenantId, username, storageUserId);
         OssCaches.getInstance().removeKeyInfo(oldAccessKey);
         OssCaches.getInstance().removeEcsUserCredential(userMapping.getUserId(), userMapping.getPlatformUserId());
         logger.debug("Delete user key info with access key {} in cache.", oldAccessKey);
         s3CredentialServiceHelper.removeByAccessKey(oldAccessKey);
         // Mark local user keys info in DB as deleted
         List<UserKeyInfo> keys = userKeyInfoRepository.findByStorageTenantIdAndStorageUserIdAndTypeAndPlatformAndImmutableTrueAndDeletedFalse(
            storageTenantId, storageUserId, S3Credential.S3CredentialType.USER, ECS.name());
         if (CollectionUtils.isNotEmpty(keys)) {
            logger.debug("Delete user keys info in DB: {}",
               keys.stream().map(UserKeyInfo::getId).collect(Collectors.toList()));
            keyInfoRepository.saveAllAndFlush(
               keys.stream()
                   .map(userKeyInfo -> userKeyInfo.withDeleted(true).withLastUpdate(new Date()))
                   .collect(Collectors.toList())
            );
         }
      }

      // Forced rotation skips user validation; getImmutableCredentialForIamUser always forces it.
      if (!force) {
         s3CredentialServiceHelper.validateUser(username);
      }

      Tenant tenant = Tenant.fromId(storageTenantId);
      TenantUser tenantUser = TenantUser.fromTenantAndName(tenant, username).withStorageUserId(storageUserId);
      List<S3Credential> s3Credentials = platformService.listUserS3Credentials(tenantUser, S3Credential.S3CredentialType.USER);
      // The platform list is narrowed to keys of this storage user; a null or empty list gives an
      // empty one.
      List<S3Credential> credentialsByS3User = CollectionUtils.isEmpty(s3Credentials)
         ? Collections.emptyList()
         : s3Credentials.stream()
            .filter(s3Credential -> s3Credential.getStorageUserId().equals(storageUserId))
            .collect(Collectors.toList());

      /*
       * Delete the user key pair with the less used access key when there is more than one key.
       */
      if (CollectionUtils.isNotEmpty(credentialsByS3User) && credentialsByS3User.size() >= 2) {
         // Picks the key with the oldest last access date, with never-used keys (a null date)
         // ranked first. With A never used and B used yesterday, A is removed, which leaves room
         // for the new key.
         String lastUsedAccessKey = credentialsByS3User.stream()
            .min(Comparator.comparing(S3Credential::getLastAccessDate, Comparator.nullsFirst(Comparator.naturalOrder())))
            .map(S3Credential::getAccessKey)
            .orElse(credentialsByS3User.get(0).getAccessKey());
         logger.debug("Delete user key pair with less used access key {} on ECS since there is more than one key detected in rotation.",
            lastUsedAccessKey);
         // The private overload is used so the storage user id reaches the platform call.
         removeCredential(storageTenantId, username, storageUserId, lastUsedAccessKey);
      }

      S3Credential credential = platformService.createUserS3Credential(tenantUser);
      // Properties use the current user's tenant when a user is in context, otherwise the storage
      // tenant id.
      String tenantId = getCurrentUser() == null ? storageTenantId : getCurrentTenantId();
      String userId = s3CredentialServiceHelper.getUserIdByName(tenantId, username);
      s3CredentialServiceHelper.addS3CredentialProperties(credential, tenantId, userId, username);
      // The record is stored against the storage tenant id, which matches the lookup used when
      // marking keys deleted.
      UserKeyInfo userKeyInfo = credentialConverter.toPO(credential, platform().name(), storageTenantId);
      userKeyInfoRepository.save(userKeyInfo);
      if (logger.isDebugEnabled()) {
         logger.debug("Finish rotation of credential for IAM user {} in AWS account {} with new access key {}.",
            username, storageTenantId, credential.getAccessKey());
      }
      return credential;
   }

   private void removeCredential(String tenantId, String username, String storageUserId, String accessKey) {
      // Same as the public removeCredential, but the IAM branch attaches the storage user id so
      // the platform targets that IAM user. Other keys go to the public method.
      if (EcsCommonUtil.isIamUserStrategy() && !EcsCommonUtil.isEcsObjectUserId(accessKey)) {
         Tenant tenant = Tenant.fromId(tenantId);
         TenantUser tenantUser = TenantUser.fromTenantAndName(tenant, username)
            .withStorageUserId(storageUserId);
         platformService.removeUserS3Credential(tenantUser, accessKey);
         s3CredentialServiceHelper.removeByAccessKey(accessKey);
      } else {
         removeCredential(tenantId, username, accessKey);
      }
   }

   private S3Credential rotateCredentialForObjectUser(String tenantId, String username, String oldAccessKey) {
      // Caches are cleared for the old key before ownership is checked. This covers its key info,
      // its ECS credential and its S3 clients for both the null region and the configured region.
      Tenant tenant = Tenant.fromId(tenantId);
      TenantUser tenantUser = TenantUser.fromTenantAndName(tenant, username);
      String userId = s3CredentialServiceHelper.getUserIdByName(tenantId, username);
      // Clear cache for both key information and Amazon S3 client related to the rotated key.
      OssCaches.getInstance().removeKeyInfo(oldAccessKey);
      OssCaches.getInstance().removeEcsUserCredential(userId, oldAccessKey);
      OssCaches.getInstance().removeS3ClientCache(userId, oldAccessKey, null, username);
      OssCaches.getInstance().removeS3ClientCache(userId, oldAccessKey, appEnv.getRegion(), username);
      // Requires a live database record owned by this user, otherwise NotFoundException or
      // BadRequestException is thrown.
      validateUserKeyOwner(username, oldAccessKey);

      List<S3Credential> s3Credentials = platformService
         .listUserS3Credentials(tenantUser, S3Credential.S3CredentialType.USER);
      // When more than one key exists, delete the oldest one.
      if (CollectionUtils.isNotEmpty(s3Credentials) && s3Credentials.size() > 1) {
         // Sorting by creation date ascending makes the first element the earliest-created
         // credential. Its secret key is passed to the admin client together with the old access
         // key.
         String deletingSecretKey = s3Credentials.stream()
            .sorted(Comparator.comparing(S3Credential::getCreatedDate))
            .map(S3Credential::getSecretKey)
            .collect(Collectors.toList()).get(0);
         adminClient.removeUserS3Credential(tenantId, oldAccessKey, deletingSecretKey);
      }

      S3Credential credential = platformService.createUserS3Credential(tenantUser);

      s3CredentialServiceHelper.addS3CredentialProperties(credential, tenantId, userId, username);

      // The database record uses the tenant alias id as its storage tenant id.
      String storageTenantId = tenantAliasService.getTenantAliasId(tenantId);
      UserKeyInfo userKeyInfo = credentialConverter.toPO(credential, ECS.name(), storageTenantId);
      userKeyInfoRepository.save(userKeyInfo);

      return credential;
   }

   @Override
   public List<S3Credential> refreshS3CredentialsByType(final String tenantId, final String username,
         S3Credential.S3CredentialType type) {

    logger.debug("Start refreshing s3 credentials for type {} ..", type);
    String userId = s3CredentialServiceHelper.getUserIdByName(tenantId, username);

    List<S3Credential> s3Credentials = new ArrayList<>();
    // Batch retrieving all probable IAM user keys from tenant
    Tenant tenant = Tenant.fromId(tenantId);
    TenantUser tenantUser = TenantUser.fromTenantAndName(tenant, username);
    // The storage user ids come from the platform, not the database, so keys created outside this
    // service are picked up here.
    List<String> storageUserIds = platformService.getAllStorageUserIds(tenantUser);
    storageUserIds.forEach(storageUserId -> s3Credentials
      .add(getOrCreateS3Credential(tenantUser.withStorageUserId(storageUserId))));

    s3Credentials.forEach(s3Credential -> {
      Optional<UserKeyInfo> s3key = userKeyInfoRepository.findByIdAndDeletedFalse(s3Credential.getAccessKey());
      if (!s3key.isPresent()) {
         s3CredentialServiceHelper.addS3CredentialProperties(s3Credential, tenantId, userId, username);
         String storageTenantId = tenantAliasService.getTenantAliasId(tenantId);
         userKeyInfoRepository.save(credentialConverter.toPO(s3Credential, ECS.name(), storageTenantId));
         logger.debug("Added a new S3 key {} for user {} of storage tenant {}.", s3Credential.getAccessKey(), username, tenantId);
      } else {
         s3CredentialServiceHelper.populateProperties(s3key.get(), s3Credential, tenantId);
      }
    });
    logger.debug("End refreshing s3 credentials for type {} ..", type);
    return s3Credentials;
   }

   private S3Credential getOrCreateS3Credential(TenantUser tenantUser) {
      // A NoSuchEntityException from the platform means the user has no keys yet. The user is then
      // initialised through the base class and its first key is used.
      S3Credential s3Credential;
      try {
         s3Credential = platformService.getOrCreateS3Credential(tenantUser.getTenant(), tenantUser);
      } catch (NoSuchEntityException e) {
         logger.debug(String.format("No existing s3 keys are found for user %s | %s",
               tenantUser.getUsername(), tenantUser.getTenant().getId()), e);
         s3Credential = initUserIfNotExisting(tenantUser.getTenant().getId(), tenantUser.getUsername()).get(0);
      }
      // Stamping the storage user id lets callers match the key to the storage user it was fetched
      // for.
      s3Credential.setStorageUserId(tenantUser.getStorageUserId());
      return s3Credential;
   }

   @Override
   public S3Credential getImmutableCredential(String tenantId, String storageTenantId, String username, String storageUserId) {
      if (storageUserId == null) {
         PlatformType platformType = ContextHolder.getPlatformType();
         // Use the default storage user id which is used for IAM user without alias.
         storageUserId = platformType.toStorageUserId(
               platformType.encodeUsername(username),
               platformService.getStorageTenantId(Tenant.fromId(tenantId))
         );
      }
      return EcsCommonUtil.isIamUserStrategy()
         ? getImmutableCredentialForIamUser(storageTenantId, username, storageUserId)
         : getImmutableCredentialForObjectUser(tenantId, username, storageUserId);
   }

   @Override
   public Page<S3Credential> getCredentials(String tenantId,
         String username,
         S3Credential.S3CredentialType type,
         Long offset,
         Long limit) {
      // Copied into a mutable list because a legacy key may be appended. Offset and limit are
      // applied once, by the final paging below.
      List<S3Credential> s3Credentials = new ArrayList<>(
         super.getCredentials(tenantId, username, type, 0L, Long.MAX_VALUE).getItems()
      );
      // Also include a legacy object user key of this user, if any.
      if (EcsCommonUtil.isIamUserStrategy()) {
         // Legacy keys are object-user keys recorded for this owner under this tenant; only the
         // first one found is added, with live details from the admin client.
         logger.debug("Try retrieving legacy s3 credential for user {} in tenant {}", username, tenantId);
         try {
            Optional<UserKeyInfo> legacyUserKeyInfo = userKeyInfoRepository
                  .findByOwnerAndStorageTenantIdAndTypeAndDeletedFalse(username, tenantId, S3Credential.S3CredentialType.USER)
                  .stream()
                  .filter(userKeyInfo -> EcsCommonUtil.isEcsObjectUserId(userKeyInfo.getId()))
                  .findFirst();
            legacyUserKeyInfo.ifPresent(userKeyInfo -> {
               S3Credential legacyS3Credential = adminClient.getUserS3Credential(userKeyInfo.getId());
               s3CredentialServiceHelper.populateProperties(userKeyInfo, legacyS3Credential, tenantId);
               s3Credentials.add(legacyS3Credential);
            });
         } catch (NotFoundException e) {
            // A legacy record whose key is missing on the platform is skipped rather than failing
            // the whole listing.
            logger.debug("There is no legacy s3 credential for user {} in tenant {}", username, tenantId);
         }
      }
      return s3CredentialServiceHelper.getS3CredentialPage(s3Credentials, username, offset, limit, false);
   }

   private S3Credential getImmutableCredentialForIamUser(String tenantId, String username, String storageUserId) {
      // Keys whose id contains '@' are excluded. For example, with storageUserId equal to the
      // default id, a record with a null storage user id matches through the second condition,
      // while a record bound to another storage user does not.
      PlatformType platformType = ContextHolder.getPlatformType();
      // Use the default storage user id which is used for IAM user without alias.
      String defaultStorageUserId = platformType.toStorageUserId(
            platformType.encodeUsername(username),
            platformService.getStorageTenantId(Tenant.fromId(tenantId))
      );
      // First find the key from db.
      List<UserKeyInfo> keyInfoList = userKeyInfoRepository
            .findByOwnerAndStorageTenantIdAndTypeAndPlatformAndImmutableTrueAndDeletedFalse(username, tenantId, S3Credential.S3CredentialType.USER, platform().name())
            .stream()
            // Exclude the legacy keys whose id contains '@'.
            .filter(userKeyInfo -> !userKeyInfo.getId().contains("@") && (
               // Check whether the user key meets one of the following conditions:
               // 1. The key itself was bound to the given storage user.
               storageUserId.equals(userKeyInfo.getStorageUserId()) ||
                  // 2. The given storage user is the default one and the key has no storage user.
                  storageUserId.equals(defaultStorageUserId)
                        && userKeyInfo.getStorageUserId() == null
            ))
            .collect(Collectors.toList());
      // All matching records are converted, but only the first one is returned.
      List<S3Credential> dbCredentials = CollectionUtils.isEmpty(keyInfoList)
            ? Collections.emptyList() : keyInfoList.stream().map(keyInfo ->
                  credentialConverter.fromPO(keyInfo, platform().name())).collect(Collectors.toList());
      if (CollectionUtils.isNotEmpty(dbCredentials)) {
         return dbCredentials.get(0);
      } else {
         // No key found in db, create one through a forced rotation.
         return rotateCredentialForIamUser(tenantId, username, "", true, storageUserId);
      }
   }

   private S3Credential getImmutableCredentialForObjectUser(String tenantId, String username, String storageUserId) {
      // A given storageUserId is used directly as the access key; otherwise the user's alias from
      // tenantAliasService is used.
      String accessKey = storageUserId != null ? storageUserId :
            tenantAliasService.getUserAlias(platform().name(), tenantId, username);
      Optional<UserKeyInfo> userKeyInfo = userKeyInfoRepository.findByIdAndDeletedFalse(accessKey);

      // Returns null both when no live database record exists and when the platform no longer has
      // the key.
      if (userKeyInfo.isPresent()) {
         try {
            return getCredential(tenantId, username, accessKey);
         }catch (NotFoundException e) {
            // The key is not found on the storage platform.
            return null;
         }
      } else {
         return null;
      }
   }

   @Override
   public PlatformType platform() {
      return ECS;
   }


   // ============================================= Private helpers ====================================================

   private void validateUserKeyOwner(String username, String accessKey) {
      // Validates the user, then requires a live key record whose owner equals the username
      // exactly. An absent key gives NotFoundException and a different owner gives a
      // STATE_CONFLICT BadRequestException.
      s3CredentialServiceHelper.validateUser(username);
      UserKeyInfo key = userKeyInfoRepository.findByIdAndDeletedFalse(accessKey)
         .orElseThrow(() -> new NotFoundException("NOT_REGISTERED_S3_ACCESS_KEY", accessKey));
      if (!username.equals(key.getOwner())) {
         throw new BadRequestException(
            ErrorCategory.STATE_CONFLICT, "MISMATCH_USERNAME_ACCESS_KEY", username, accessKey);
      }
   }

   private String getStorageUserId(String accessKey, String username) {
      // Deleted and absent records both give NotFoundException; a live record may still return a
      // null storage user id.
      Optional<UserKeyInfo> s3key = userKeyInfoRepository.findByIdAndDeletedFalse(accessKey);
      if (s3key.isPresent()) {
         return s3key.get().getStorageUserId();
      }
      throw new NotFoundException("NO_ACTIVE_ACCESS_KEY", username);
   }

}
