/*
 * Manages S3 access keys for tenant users on the Cloudian platform. User keys come from the
 * platform service. App keys are IAM users, each with a bucket-scoped inline policy and its own
 * access key. refreshS3CredentialsByType reads keys per storage user from the platform, adds
 * missing ones to the key-info repository, copies DB properties back onto them, and promotes one
 * key per storage user to immutable; getOrCreateCredential and deactivateCredential both depend on
 * that refresh. Enabling, disabling and deleting keys go through adminClient, with OssCaches
 * entries cleared after a disable. IAM calls authenticate with a user key obtained from
 * platformService.getOrCreateS3Credential.
 */
package com.vmware.voss.service.impl;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.identitymanagement.model.AccessKey;
import com.amazonaws.services.identitymanagement.model.AccessKeyMetadata;
import com.amazonaws.services.identitymanagement.model.User;
import com.google.common.base.Strings;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.client.IamClient;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.config.OssCaches;
import com.vmware.voss.converter.UserPolicyBuilder;
import com.vmware.voss.data.model.UserKeyInfo;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.error.InvalidArgumentException;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.error.RestClientException;
import com.vmware.voss.model.CredentialRequest;
import com.vmware.voss.model.IdentitySource;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.S3Credential.S3CredentialType;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageCredentialBuilder;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.k8s.Cluster;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.service.ClusterService;
import com.vmware.voss.service.CredentialService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

@Service
@ConditionalOnPlatform(
      platforms = PlatformType.CLOUDIAN,
      type = CredentialService.class
)
public class CloudianCredentialService extends S3CredentialServiceBase {
   
   private static final Logger logger = LoggerFactory.getLogger(CloudianCredentialService.class);

   /**
    * Used only for app keys: creating, listing and removing IAM users, their access keys and their
    * policies, always signed with a StorageUserCredential that carries a user key.
    */
   @Autowired
   IamClient iamClient;

   /**
    * Read only by deactivateCredential, to refuse disabling a key that a registered cluster still
    * uses.
    */
   @Autowired
   ClusterService clusterService;

   /**
    * The user name is validated first for both key kinds. A null request, a null type or type USER
    * gives a user key; any other type goes to createAppKey. For example, type APP with an empty
    * app name fails there with BadRequestException before anything is created.
    */
   public S3Credential createCredential(String tenantId, String userName, CredentialRequest request) {
      s3CredentialServiceHelper.validateUser(userName);

      if (request == null || request.getType() == null || S3Credential.S3CredentialType.USER == request.getType()) {
         // create a root key
         return s3CredentialServiceHelper.createUserKey(tenantId, userName, request == null ? null : request.getStorageUserId(), PlatformType.CLOUDIAN.name());
      } 
      // Create app key
      return createAppKey(tenantId, userName, request == null ? null : request.getStorageUserId(), request.getAppName(), request.getAllowedBuckets());
   }

   /**
    * getImmutableCredential treats a NotFoundException from this lookup as a key that exists in
    * the database but is gone from the platform.
    */
   public S3Credential getCredential(String tenantId, String username, String accessKey) {
      return s3CredentialServiceHelper.getS3CredentialByAccessKey(tenantId, username, accessKey);
   }

   /**
    * USER keys are synced from the platform into the DB first, so the helper picks its default
    * among current keys. The force flag is not read here.
    */
   @Transactional(isolation = Isolation.READ_COMMITTED)
   public S3Credential getOrCreateCredential(String tenantId, String username, boolean force) {

      // refresh the credentials from platform
      List<S3Credential> keys = refreshS3CredentialsByType(tenantId, username, S3Credential.S3CredentialType.USER);

      // now pick an immutable one as default
      return s3CredentialServiceHelper.getOrCreateCredentialByUsername(keys, tenantId, username, PlatformType.CLOUDIAN.name());
   }

   public S3Credential activateCredential(String tenantId, String userName, String accessKey) {
      // validate valid key, except for built-in system users
      if (!userName.startsWith("vcd..system_")) {
         s3CredentialServiceHelper.getUserKeyInfoAndValidate(userName, accessKey, true);
      }
      // activate the key
      return adminClient.enableUserS3Credential(accessKey);
   }

   /**
    * Runs checks in this order: the key must validate, a USER key must not be the user's last
    * active one, and no registered cluster may use the key. Then the key is disabled, its cache
    * entries are dropped, and the updated credential is read back.
    */
   public S3Credential deactivateCredential(String tenantId, String username, String accessKey) {      
      UserKeyInfo keyInfo = s3CredentialServiceHelper.getUserKeyInfoAndValidate(username, accessKey, true);
      // Don't allow to deactivate the last key
      if (S3Credential.S3CredentialType.USER == keyInfo.getType()) {
         // The refresh also writes any platform keys missing from the DB before this count is
         // taken.
         List<String> userKeys = refreshS3CredentialsByType(tenantId, username, S3Credential.S3CredentialType.USER)
               .stream()
               .filter(S3Credential::isActive)
               .map(S3Credential::getAccessKey).collect(Collectors.toList());
         // Example: active USER keys [A] with accessKey A throws. Active keys [A, B] pass, as does
         // [B] when A is already inactive.
         if (userKeys.size() == 1 && userKeys.contains(accessKey)) {
            throw new ForbiddenException("DEACTIVATE_ACCESS_KEY_VIOLATING_LIMIT", accessKey);
         }
      }
      // Don't allow to deactivate the key endorses any registered clusters
      List<Cluster> clusters = clusterService.listClusters(new PageOptions(0L, 1000L, "", ""), true).getItems();
      if (!clusters.isEmpty()) {
         // Example: clusters c1 and c2 on key A and c3 on key B give {A: [c1, c2], B: [c3]}, so
         // deactivating A throws while deactivating an unused key passes.
         Map<String, List<String>> keyClusterNameMap = clusters.stream()
               .collect(Collectors.groupingBy(Cluster::getAccessKey, Collectors.mapping(Cluster::getName, Collectors.toList())));
         if (CollectionUtils.isNotEmpty(keyClusterNameMap.get(accessKey))) {
            throw new ForbiddenException("DEACTIVATE_ACCESS_KEY_FOR_CLUSTER_PROTECTION", accessKey);
         }
      }
      // inactivate the key
      adminClient.disableUserS3Credential(accessKey);
      // clear caches
      OssCaches.getInstance().removeKeyInfo(accessKey);
      OssCaches.getInstance().removeUser(accessKey);

      return getCredential(tenantId, username, accessKey);
   }

   /**
    * Bulk variant with none of the last-key or cluster checks of deactivateCredential. It disables
    * each active key in the given list and clears its cache entries, and leaves the DB rows
    * unchanged.
    */
   public void deactivateAllCredential(String tenantId, String username, List<S3Credential> s3Credentials) {
      List<S3Credential> activeS3Credentials = s3Credentials.stream()
            .filter(S3Credential::isActive).collect(Collectors.toList());
      // An empty list, or one with no active keys, only logs and returns.
      if (activeS3Credentials.isEmpty()) {
         logger.debug("No active s3 keys are found for user {} | {}",
               username, tenantId);
         return;
      }
      for (S3Credential s3Credential : activeS3Credentials) {
         String accessKey = s3Credential.getAccessKey();
         // inactivate the key
         adminClient.disableUserS3Credential(accessKey);
         // clear caches
         OssCaches.getInstance().removeKeyInfo(accessKey);
         OssCaches.getInstance().removeUser(accessKey);
      }
   }

   /**
    * IAM calls here are signed with the user key of the storage user that owns the key being
    * removed. A missing key on the platform is tolerated, and the DB row is removed in every path
    * that gets past the active-key check.
    */
   public void removeCredential(String tenantId, String username, String accessKey) {

      StorageUserCredential cred = getCredential();

      // validate valid key
      UserKeyInfo keyInfo = s3CredentialServiceHelper.getUserKeyInfoAndValidate(username, accessKey, true);

      // A key-info row with no storage user id falls back to the platform user id of the base
      // credential.
      String storageUserId = keyInfo.getStorageUserId() == null ? cred.getPlatformUserId() : keyInfo.getStorageUserId();
      // Build TenantUser for VC S3 credential creation
      TenantUser tenantUser = TenantUser
            .fromTenantAndName(Tenant.fromId(tenantId), username)
            .withStorageUserId(storageUserId);
      // This user key signs the IAM calls below. It is obtained before the active-key check, so a
      // storage user with no key may get one here even if removal is then refused.
      S3Credential delegateCredential = platformService.getOrCreateS3Credential(tenantUser.getTenant(), tenantUser);
      // Populate the credential for Cloudian S3 credential creation
      cred.setPlatformUserId(storageUserId);
      cred.setAccessKey(delegateCredential.getAccessKey());
      cred.setSecretKey(delegateCredential.getSecretKey());

      try {
         // Don't remove active key, throw exception instead
         S3Credential s3Credential = adminClient.getUserS3Credential(accessKey);
         // Deleting an active key is refused with ForbiddenException, which propagates, so the DB
         // row stays too. The key must be deactivated first.
         if (s3Credential != null && s3Credential.isActive()) {
            throw new ForbiddenException("DELETE_ACTIVE_ACCESS_KEY_ERROR", accessKey);
         }
         // Remove s3 key on storage platform
         adminClient.removeUserS3Credential(tenantId, username, accessKey);
         // An APP key also owns an IAM user named after the app; its keys and policies are removed
         // before the user itself.
         if (S3Credential.S3CredentialType.APP == keyInfo.getType()) {

            // remove app user on iam
            com.amazonaws.services.identitymanagement.model.User user = iamClient.getIamUser(cred, keyInfo.getAppName());

            if (user != null) {
               iamClient.removeIamUserKeys(cred, user.getUserName());

               iamClient.removeIamUserPolicies(cred, user.getUserName());

               iamClient.removeIamUser(cred, user.getUserName());
            }
         }
      } catch (NotFoundException e) {
         // A NotFoundException anywhere in the block, platform key or IAM user, is only logged, so
         // the DB cleanup below still runs.
         logger.warn("S3 key {} is not found in storage platform.", accessKey);
      }
      // Also clean up the credential in DB
      s3CredentialServiceHelper.removeByAccessKey(accessKey);
   }

   /**
    * Replaces a key in three steps: remove it on the platform, remove its DB row, then create a
    * new USER key and save it as immutable. The first two steps tolerate a key that is already
    * gone, so a repeated or forced rotation still ends with a fresh key.
    */
   public S3Credential rotateCredential(String tenantId, String username, String accessKey, boolean force) {

      TenantUser user = TenantUser.fromTenantAndName(Tenant.fromId(tenantId), username);

      // validate valid key, except for the forced rotation of the S3 fail-over
      if (!force) {
         s3CredentialServiceHelper.getUserKeyInfoAndValidate(username, accessKey, false);
      }

      // Remove access key for user
      try {
         platformService.removeUserS3Credential(user, accessKey);
         logger.debug("Remove access key {} for user {} on platform side.", accessKey, username);
      } catch (NotFoundException e) {
         logger.debug("The access key {} for user {} is already removed on platform side. Skip removing.", accessKey, username);
      } catch (RestClientException e) {
         // A RestClientException counts as already removed only when its status is 404; any other
         // status is rethrown before the DB or the new key is touched.
         if (e.getStatusCode() != HttpStatus.NOT_FOUND) {
            throw e;
         }
         logger.debug("The access key {} for user {} is already removed on platform side. Skip removing.", accessKey, username);
      }

      // Remove DB key info
      try {
         s3CredentialServiceHelper.removeByAccessKey(accessKey);
         logger.debug("Delete user key info with access key {} for user {} in database.", accessKey, username);
      } catch (Exception e) {
         logger.debug("The user key info with access key {} for user {} is already deleted in database. Skip deleting.", accessKey, username);
      }

      // Create new access key for user
      S3Credential credential = platformService.createUserS3Credential(user);
      credential.setOwner(username);
      credential.setOwnerId(s3CredentialServiceHelper.getUserIdByName(tenantId, username));
      // The replacement is always an immutable USER key, so the user keeps a default key after
      // rotation.
      credential.setImmutable(true);
      credential.setType(S3Credential.S3CredentialType.USER);
      // Save DB
      userKeyInfoRepository.save(credentialConverter.toPO(credential, PlatformType.CLOUDIAN.name(), tenantAliasService.getTenantAliasId(tenantId)));

      if (logger.isDebugEnabled()) {
         logger.debug("The user S3 credential for user {} has been already rotated with new access key {}.", username, credential.getAccessKey());
      }

      return credential;
   }

   /**
    * Creates an IAM user named after the app, attaches a policy built from allowedBuckets, creates
    * its access key and records it in the DB. A 409 from IAM user creation becomes
    * InvalidArgumentException. Any failure after the IAM user exists rolls back what was created
    * and rethrows.
    */
   private S3Credential createAppKey(String tenantId, String userName, String storageUserId, String appName, List<String> allowedBuckets) {
      if (Strings.isNullOrEmpty(appName)) {
         throw new BadRequestException(ErrorCategory.INVALID_REQUEST, "ERROR_MISSING_APP_NAME_IN_CREDENTIAL_CREATION", new Object[] { appName });
      }

      // The returned object is filled in with the storage user's own key and used to sign every
      // IAM call below, including the rollback calls.
      StorageUserCredential storageUserCredential = getCredential();
      User iamUser;
      try {
          // Build TenantUser for S3 credential creation
          TenantUser tenantUser = TenantUser
                .fromTenantAndName(Tenant.fromId(tenantId), userName)
                .withStorageUserId(storageUserId);
          S3Credential delegateCredential = platformService.getOrCreateS3Credential(tenantUser.getTenant(), tenantUser);
          // Populate the credential for IAM ROOT
          storageUserCredential.setPlatformUserId(storageUserId);
          storageUserCredential.setAccessKey(delegateCredential.getAccessKey());
          storageUserCredential.setSecretKey(delegateCredential.getSecretKey());

          // Create IAM user with root credential
          iamUser = iamClient.createIamUser(storageUserCredential, appName);

      } catch (AmazonServiceException ase) {
         // Only a 409 is mapped to the name-conflict error; any other AmazonServiceException,
         // including one from getOrCreateS3Credential, is rethrown unchanged.
         if (HttpStatus.CONFLICT.value() == ase.getStatusCode()) {
            throw new InvalidArgumentException("ERROR_APPLICATION_NAME_CONFLICT", appName);
         }
         throw ase;
      }

      logger.debug("Created IAM user {} for user {} of tenant {}.", iamUser.getArn(), userName, tenantId);

      // These flags record how far creation got, so the catch block undoes only what exists. The
      // IAM user itself always exists by this point.
      boolean upCreated = false;
      boolean keyCreated = false;
      // A random UUID is the policy name, so the name never collides with other policies of the
      // same IAM user.
      String upName = UUID.randomUUID().toString();

      try {

         // The policy lists the allowed buckets and also depends on whether the platform forbids
         // principals.
         String policyDoc = new UserPolicyBuilder(allowedBuckets,
               platformService.isPrincipalForbidden()).stringify();
         iamClient.addIamUserPolicy(storageUserCredential, iamUser.getUserName(), upName, policyDoc);

         logger.debug("Created user policy {} for user {} of tenant {}.", upName, userName, tenantId);
         upCreated = true;

         AccessKey key = iamClient.addIamUserKey(storageUserCredential, iamUser.getUserName());

         logger .debug("Created APP S3 key {} for user {} of tenant {}.", key.getAccessKeyId(), userName, tenantId);
         keyCreated = true;

         TenantUser user = vCloudUserService.getVcloudUser(tenantId, userName);
         S3Credential credential = buildS3Credential(key, appName, allowedBuckets, user).withStorageUserId(storageUserId);

         String storageTenantId = tenantAliasService.getTenantAliasId(tenantId);
         userKeyInfoRepository.save(credentialConverter.toPO(credential, ContextHolder.getPlatformName(), storageTenantId));

         return credential;

      } catch (Exception e) {
         if (keyCreated) {
            iamClient.removeIamUserKeys(storageUserCredential, iamUser.getUserName());
            logger.debug("Destroyed APP credentials for IAM user {} | {} of tenant {}.", userName,
                  iamUser.getUserName(), tenantId);
         }

         if (upCreated) {
            iamClient.removeIamUserPolicies(storageUserCredential, iamUser.getUserName());
            logger.debug("Destroyed user policies for IAM user {} | {} of tenant {}.", userName,
                  iamUser.getUserName(), tenantId);
         }

         iamClient.removeIamUser(storageUserCredential, iamUser.getUserName());
         logger.debug("Destroyed IAM user {} for user {} of tenant {}.", iamUser.getUserName(),
               userName, tenantId);

         throw e;
      }
   }

   /**
    * Collects keys of the given type from each storage user of the tenant user, adds keys missing
    * from the DB, copies DB properties onto the results, and for USER keys makes sure every
    * storage user has an immutable key. Returns the platform's keys, not the DB rows.
    */
   public List<S3Credential> refreshS3CredentialsByType(String tenantId, String username,
         S3CredentialType type) {
      logger.debug("Start refreshing s3 credentials for type {} ..", type);
      String vcdUserId = s3CredentialServiceHelper.getUserIdByName(tenantId, username);
      List<String> storageUserIds = platformService.getAllStorageUserIds(TenantUser.fromTenantAndName(Tenant.fromId(tenantId), username));
      List<S3Credential> s3Credentials = new ArrayList<>();
      storageUserIds.stream().forEach( storageUserId -> {
            try {
               s3Credentials.addAll(getS3KeysByType(tenantId, vcdUserId, username, type, storageUserId));
            } catch (RestClientException e) {
               logger.debug(String.format("No existing s3 keys are found for user %s | %s | %s", username, storageUserId, tenantId), e);
               // try to create a new one and catch exceptions from platform if any
               s3Credentials.addAll(initUserIfNotExisting(tenantId, username));
            }
         });

      // Access keys must be unique across all storage users, since Collectors.toMap throws
      // IllegalStateException on a duplicate key.
      Map<String, S3Credential> s3Keys = s3Credentials.stream()
            .collect(Collectors.toMap(S3Credential::getAccessKey, k -> k));

      String storageTenantId = tenantAliasService.getTenantAliasId(tenantId);
      // Add new creds into local database if they don't exist yet
      s3Keys.keySet().stream()
            .filter(k -> !userKeyInfoRepository.existsByIdAndDeletedFalse(k))
            .forEach(k -> {
               UserKeyInfo keyInfo = new UserKeyInfo(ContextHolder.getPlatformName(), k, username, storageTenantId, type);
               keyInfo.setAppName(s3Keys.get(k).getAppName());
               keyInfo.setOwnerId(vcdUserId);
               keyInfo.setStorageUserId(s3Keys.get(k).getStorageUserId());
               keyInfo.withLastUpdate(new Date());
               userKeyInfoRepository.save(keyInfo);
               logger.debug("Added a new S3 key {} for user {} of tenant {}.", k, username, tenantId);
            });

      logger.debug("End refreshing s3 credentials for type {} ..", type);

      // Loaded after the inserts above, so every returned key has a row here. A duplicate id in
      // this query would also make toMap throw.
      Map<String, UserKeyInfo> registeredUserKeys = userKeyInfoRepository.findByOwnerAndStorageTenantIdAndTypeAndDeletedFalse(username, storageTenantId, type)
            .stream().collect(Collectors.toMap(UserKeyInfo::getId, k -> k));

      // populate the properties registered in DB
      s3Credentials.forEach(c -> s3CredentialServiceHelper.populateProperties(registeredUserKeys.get(c.getAccessKey()), c, tenantId));

      // Make sure at least one immutable key exists for each storage user
      Map<String, List<S3Credential>> credentialsByS3User = s3Credentials.stream()
            .collect(Collectors.groupingBy(S3Credential::getStorageUserId));
      if (type == S3Credential.S3CredentialType.USER) {
         credentialsByS3User.forEach((storageUserId, credentials) -> {
            if (CollectionUtils.isNotEmpty(credentials) && credentials.stream().noneMatch(S3Credential::isImmutable)) {
               logger.debug("No SYSTEM credential founds for user {} in {} in local database. Promote one.", username, tenantId);
   
               // Decide an arbitrary one to be system key and promote it in db
               S3Credential candidateImmutable = credentials.get(0);
               promoteCredentialToImmutableInDB(candidateImmutable.getAccessKey());
   
               // populate property only for user returned from api
               candidateImmutable.setImmutable(true);
            }
         });
      }
      return s3Credentials;
   }

   /**
    * Returns the first immutable USER key from the DB that matches the storage user and still
    * exists on the platform, otherwise null.
    */
   public S3Credential getImmutableCredential(String tenantId, String storageTenantId, String username, String storageUserId) {
      PlatformType platformType = ContextHolder.getPlatformType();

      // The default storage user id is built from the encoded user name and the platform's tenant
      // id.
      String defaultStorageUserId = platformType.toStorageUserId(platformType.encodeUsername(username),
            platformService.getStorageTenantId(Tenant.fromId(tenantId)));

      List<UserKeyInfo> immutableKeys = userKeyInfoRepository
            .findByOwnerAndStorageTenantIdAndTypeAndImmutableTrueAndDeletedFalse(username, storageTenantId, S3Credential.S3CredentialType.USER).stream()
            .filter( k ->(k.getPlatform() == null || k.getPlatform().equals(platform().name()))
                  && (storageUserId.equals(k.getStorageUserId()) || (storageUserId.equals(defaultStorageUserId) && k.getStorageUserId() == null)))
            .collect(Collectors.toList());
      if (CollectionUtils.isNotEmpty(immutableKeys)) {
         // always pick the first one
         String accessKey = immutableKeys.get(0).getId();
         try {
            return getCredential(tenantId, username, accessKey);
         } catch (NotFoundException exception) {
            // protecting from scenario that key existed in database but deleted from platform
            logger.debug("Cannot found the desired credential with access key {} in Cloudian platform.", accessKey);
            // A key missing on the platform is removed from the DB and null is returned; the next
            // matching row is not tried.
            s3CredentialServiceHelper.removeByAccessKey(accessKey);
            logger.debug("Hence delete access key {} from database.", accessKey);
         }         
      }
       return null;
   }

   /**
    * Root keys are always listed. For USER, or a null type, they are returned as they are; for any
    * other type they only serve to sign the IAM lookups, and APP keys are returned instead.
    */
   private List<S3Credential> getS3KeysByType(String tenantId, String userId, String username, S3CredentialType type, String storageUserId) {
      Tenant tenant = Tenant.fromId(tenantId);
      // Build TenantUser for S3 credential list
      TenantUser tenantUser = TenantUser.fromTenantAndName(tenant, username).withStorageUserId(storageUserId);

      List<S3Credential> rootKeys = this.platformService.listUserS3Credentials(tenantUser, S3CredentialType.USER);

      logger.debug("Found {} root keys for user {} | {}", rootKeys.size(), username, tenantId);

      if (type == null || S3CredentialType.USER == type) {
         return rootKeys;
      }
      List<S3Credential> iamKeys = new ArrayList<>();
      // Grouping by storage user gives each group's IAM lookup a signing key from that same
      // storage user.
      Map<String, List<S3Credential>> keysByS3User = rootKeys.stream()
            .collect(Collectors.groupingBy(S3Credential::getStorageUserId));
      keysByS3User.forEach((platformUserId, keys) ->
            iamKeys.addAll(getIamKeysByS3User(keys, tenantId, userId, username, platformUserId, tenantUser, tenant)));
      return iamKeys;
   }

   private List<S3Credential> getIamKeysByS3User(List<S3Credential> keys, String tenantId, String userId, String username, String storageUserId, TenantUser tenantUser, Tenant tenant) {
      // An empty group yields an empty list with no platform or IAM call.
      List<S3Credential> iamKeys = Collections.emptyList();
       if (!keys.isEmpty()) {
          // The first root key of the group signs the IAM listing; any active key of that storage
          // user would do.
          StorageUserCredential rootKey = buildRootCredential(tenantId, userId, username, keys.get(0));
          logger.debug("Chosen root key {} | {} | {} | {} for IAM access", rootKey.getAccessKey(),  username, storageUserId, tenantId);

          Map<String, AccessKeyMetadata> iamKeyMeta = iamClient.listIamUserKeys(rootKey).stream()
                .collect(Collectors.toMap(AccessKeyMetadata::getAccessKeyId, k -> k));
          if (logger.isDebugEnabled()) {
             logger.debug("Found iam key meta: {}", Arrays.toString(iamKeyMeta.keySet().toArray()));
          }
          // Keys are kept only if IAM also knows their access key id, so the platform's APP list
          // is matched against IAM's metadata. Each kept key is marked APP and named after its IAM
          // user.
          iamKeys = this.platformService.listUserS3Credentials(tenantUser.withTenant(tenant), S3CredentialType.APP).stream()
                .filter(k -> iamKeyMeta.containsKey(k.getAccessKey()))
                .map(k -> populate(k, iamKeyMeta.get(k.getAccessKey())))
                .collect(Collectors.toList());
          logger.debug("Determined {} iam keys for user {} | {} | {}", iamKeys.size(), username, storageUserId, tenantId);
       }
       return iamKeys;
   }

   /**
    * Changes the given credential in place and returns it, for use inside map.
    */
   private S3Credential populate(S3Credential k, AccessKeyMetadata accessKeyMetadata) {
      k.setType(S3CredentialType.APP);
      k.setAppName(accessKeyMetadata.getUserName());
      return k;
   }

   /**
    * Builds an S3-signature credential with the TENANT_USER role from a listed key, so IAM calls
    * are signed with that key's access and secret keys.
    */
   private StorageUserCredential buildRootCredential(String tenantId, String userId, String username, S3Credential rootKey) {
      return new StorageCredentialBuilder()
            .tenantId(tenantId)
            .platformTenantId(tenantAliasService.getTenantAliasId(tenantId))
            .sourceType(IdentitySource.S3_SIGNATURE)
            .userId(userId)
            .username(username)
            .platformUserId(rootKey.getStorageUserId())
            .userRole(TenantUser.Role.TENANT_USER)
            .accessKey(rootKey.getAccessKey())
            .secretKey(rootKey.getSecretKey())
            .build();      
   }

   private S3Credential buildS3Credential(AccessKey key, String appName, List<String> allowedBuckets, TenantUser user) {
      // A null user, as getVcloudUser may return, falls back to the current user, whose tenant,
      // name and id then become the credential's owner fields.
      if (user == null) {
         user = this.getCurrentUser();
      }
      S3Credential credential = S3Credential.fromAccessKey(key);
      credential.setAppName(appName);
      // Buckets are appended to the credential's own list; a null or empty list leaves it
      // unchanged.
      if (allowedBuckets != null && !allowedBuckets.isEmpty()) {
         credential.getAllowedBuckets().addAll(allowedBuckets);
      }
      credential.setTenantId(user.getTenant().getId());
      credential.setOwner(user.getName());
      credential.setOwnerId(user.getId());

      return credential;
   }
      
   /**
    * Also used by getImmutableCredential to match the platform name stored in key-info rows.
    */
   @Override
   public PlatformType platform() {
      return PlatformType.CLOUDIAN;
   }
}
