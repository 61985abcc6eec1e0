/*
 * Manages S3 access keys for tenant users on the OSIS platform, on top of the shared S3 credential
 * base. Calls to the admin client and the platform service change keys on the platform, while the
 * user key repository, the user mapping repository and OssCaches keep local records and caches in
 * step. refreshS3CredentialsByType is the hub: it lists every storage user's keys, creates one
 * where none exist yet, registers unknown keys locally, and fills in canonical ids and stored
 * properties. getOrCreateCredential and getImmutableCredential build on it, and deactivation and
 * removal clear the cached entries for each key they touch.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.config.OssCaches;
import com.vmware.voss.data.model.PlatformUserMapping;
import com.vmware.voss.data.model.UserKeyInfo;
import com.vmware.voss.data.repository.PlatformUserMappingRepository;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.error.NotImplementedException;
import com.vmware.voss.model.CredentialRequest;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUser;
import com.vmware.voss.model.k8s.Cluster;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.service.ClusterService;
import com.vmware.voss.service.CredentialService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Credential service implementation for OSIS.
 */

@Service
@ConditionalOnPlatform(platforms = PlatformType.OSIS, type = CredentialService.class)
public class OsisCredentialService extends S3CredentialServiceBase {

  private static final Logger logger = LoggerFactory.getLogger(OsisCredentialService.class);
  @Autowired OssCaches ossCaches;
  @Autowired PlatformUserMappingRepository platformUserMappingRepository;
  @Autowired
  ClusterService clusterService;


  @Override
  public S3Credential createCredential(String tenantId, String username, CredentialRequest credentialRequest) {
    // The user is validated before any key is created; a null request passes a null storage user
    // id to the helper.
    s3CredentialServiceHelper.validateUser(username);
    return s3CredentialServiceHelper.createUserKey(tenantId, username,
        credentialRequest == null ? null : credentialRequest.getStorageUserId(), ContextHolder.getPlatformName());
  }

  /**
   * Looks up the S3 credential of the given tenant user by its access key.
   *
   * @param tenantId  resource tenant id
   * @param username  BSS user name
   * @param accessKey credential access key
   * @return the matching credential
   */
  @Override
  public S3Credential getCredential(String tenantId, String username, String accessKey) {
    return s3CredentialServiceHelper.getS3CredentialByAccessKey(tenantId, username, accessKey);
  }

  /**
   * As there may be more than one user credentials owned by tenantId-username, the force parameter is meaningless.
   * tenantId-username existed and a valid s3 credential is returned. tenant-username does not exist, it will be
   * created. If tenantId-username has no valid credential, a new user credential will be created.
   *
   * @param tenantId resource tenant id
   * @param username BSS username
   * @param force    ignored
   * @return a valid credential
   */
  @Override
  public S3Credential getOrCreateCredential(String tenantId, String username, boolean force) {
    // In case tenant id or user id changed, find all related keys and refresh them in DB.
    List<S3Credential> s3Credentials = refreshS3CredentialsByType(tenantId, username, null);
    return s3CredentialServiceHelper.getOrCreateCredentialByUsername(s3Credentials,
        tenantId, username, ContextHolder.getPlatformName());
  }

  @Override
  public S3Credential activateCredential(String tenantId, String username, String accessKey) {
    s3CredentialServiceHelper.getUserKeyInfoAndValidate(username, accessKey, true);
    // Enables the key on the platform, then re-reads it through getCredential so the returned
    // value comes from the helper's lookup.
    adminClient.enableUserS3Credential(accessKey);
    return getCredential(tenantId, username, accessKey);
  }

  @Override
  public S3Credential deactivateCredential(String tenantId, String username, String accessKey) {
    s3CredentialServiceHelper.getUserKeyInfoAndValidate(username, accessKey, true);

    // A key still used by a listed cluster may not be deactivated; the clusters come from a single
    // listClusters call.
    final List<Cluster> clusters = clusterService.listClusters(new PageOptions(0L, 1000L, "", ""), true).getItems();
    if(!clusters.isEmpty()) {
      // Groups cluster names by access key, e.g. clusters a and b on key K1 give {K1: [a, b]}; a
      // non-empty entry for this key blocks deactivation.
      final Map<String, List<String>> keyClusterNameMap =
          clusters.stream().collect(Collectors.groupingBy(Cluster::getAccessKey,
              Collectors.mapping(Cluster::getName, Collectors.toList())));

      if(CollectionUtils.isNotEmpty(keyClusterNameMap.get(accessKey))) {
        throw new ForbiddenException("DEACTIVATE_ACCESS_KEY_FOR_CLUSTER_PROTECTION", new Object[]{accessKey});
      }
    }


    // The cached key info and user are dropped only after the platform disable call returns, so a
    // failing call leaves them in place.
    final S3Credential s3Credential = adminClient.disableUserS3Credential(accessKey);
    OssCaches.getInstance().removeKeyInfo(accessKey);
    OssCaches.getInstance().removeUser(accessKey);
    return s3Credential;
  }

  @Override
  public void deactivateAllCredential(String tenantId, String username, List<S3Credential> s3Credentials) {
    // Only active keys are disabled, and an empty result ends after a debug log; no ownership
    // validation or cluster check is made here, unlike deactivateCredential.
    final List<S3Credential> activeS3Credentials =
        s3Credentials.stream().filter(S3Credential::isActive).collect(Collectors.toList());
    if (activeS3Credentials.isEmpty()) {
      logger.debug("No active s3 keys are found for user {} | {}", username, tenantId);
      return;
    }

    for (S3Credential s3Credential : activeS3Credentials) {
      String accessKey = s3Credential.getAccessKey();
      adminClient.disableUserS3Credential(accessKey);
      OssCaches.getInstance().removeKeyInfo(accessKey);
      OssCaches.getInstance().removeUser(accessKey);
    }
  }


  @Override
  public void removeCredential(String tenantId, String username, String accessKey) {
    s3CredentialServiceHelper.getUserKeyInfoAndValidate(username, accessKey, false);

    StorageUser storageUser = null;
    try {
      final S3Credential s3Credential = adminClient.getUserS3Credential(accessKey);
      if (s3Credential == null) {
        // Returning here still runs the finally block, so the local key record is removed even
        // when the platform has no such key.
        return;
      }
      // The platform user is found through the storage user id recorded on the key; its platform
      // tenant and user ids scope the removal, and null ids are passed when no user is found.
      storageUser = platformService.getUser(
          TenantUser.fromTenantAndName(Tenant.fromId(tenantId), username).withStorageUserId(
              s3Credential.getStorageUserId()));
      if (storageUser != null) {
        adminClient.removeUserS3Credential(storageUser.getPlatformTenantId(), storageUser.getPlatformUserId(),
            accessKey);
      } else {
        adminClient.removeUserS3Credential(null, null, accessKey);
      }
    } catch (NotFoundException e) {
      // A key missing on the platform is logged and treated as removed; other exceptions propagate
      // after the finally block runs.
      logger.warn("S3 key {} is not found in storage platform.", accessKey);
    } finally {
      // Runs on each exit from the try, including thrown exceptions, so the local key record is
      // removed in every case.
      s3CredentialServiceHelper.removeByAccessKey(accessKey);
      if (storageUser != null) {
        // Drop the cached OSIS user credential upon removal of the s3 key
        PlatformUserMapping platformUserMapping = platformUserMappingRepository
            .findFirstByPlatformAndTenantIdAndUserName(ContextHolder.getPlatformName(), tenantId, username);
        // The cached OSIS user credential is evicted only when a platform user was found, keyed by
        // its platform tenant id and the mapping's user and platform user ids.
        ossCaches.removeOsisUserCredential(storageUser.getPlatformTenantId(), platformUserMapping.getUserId(),
            platformUserMapping.getPlatformUserId());
      }
    }
  }

  @Override
  public S3Credential rotateCredential(String tenantId, String userId, String accessKey, boolean force) {
    throw new NotImplementedException();
  }

  @Override
  public List<S3Credential> refreshS3CredentialsByType(String tenantId, String username,
      S3Credential.S3CredentialType s3CredentialType) {
    // Verify tenant id and user id
    final Tenant tenant = Tenant.fromId(tenantId);
    final TenantUser tenantUser = TenantUser.fromTenantAndName(tenant, username);
    // tenantUser carries the resolved user id and is reused, with its storage user id overwritten,
    // for each storage user below.
    tenantUser.setId(s3CredentialServiceHelper.getUserIdByName(tenantId, username));
    // An empty list of storage user ids yields an empty result, and no key records are saved.
    List<String> storageUserIds = platformService.getAllStorageUserIds(TenantUser.fromTenantAndName(Tenant.fromId(tenantId), username));
    List<S3Credential> s3Credentials = new ArrayList<>();
    storageUserIds.stream().forEach(storageUserId -> {
      tenantUser.setStorageUserId(storageUserId);
      s3Credentials.addAll(platformService.listUserS3Credentials(tenantUser, null));
      // The check is on the accumulated list, so a key is created only while no earlier storage
      // user has produced one; e.g. if A lists one key before B lists none, B gets no new key.
      if(CollectionUtils.isEmpty(s3Credentials)) {
        s3Credentials.addAll(Collections.singletonList(platformService.createUserS3Credential(tenantUser)));
      }
    });

    // Indexes credentials by access key; two credentials with the same access key make
    // Collectors.toMap throw IllegalStateException.
    final Map<String, S3Credential> s3Keys =
        s3Credentials.stream().collect(Collectors.toMap(S3Credential::getAccessKey, k -> k));
    final String storageTenantId = tenantAliasService.getTenantAliasId(tenantId);
    // The anyMatch pass stops at the first unregistered key. Only then does the second pass save a
    // USER record, with its storage user id and a timestamp, under the storage tenant id from
    // tenantAliasService for each key lacking a non-deleted record.
    final boolean needToAddUserKey =
        s3Keys.keySet().stream().anyMatch(k -> !userKeyInfoRepository.existsByIdAndDeletedFalse(k));
    // Save the user key info if it does not exist
    if (needToAddUserKey) {
      s3Keys.keySet().stream().filter(k -> !userKeyInfoRepository.existsByIdAndDeletedFalse(k)).forEach(k -> {
        UserKeyInfo keyInfo =
            new UserKeyInfo(ContextHolder.getPlatformName(), k, username, storageTenantId,
                S3Credential.S3CredentialType.USER);
        keyInfo.setStorageUserId(s3Keys.get(k).getStorageUserId());
        keyInfo.withLastUpdate(new Date());
        userKeyInfoRepository.save(keyInfo);
        logger.debug("Added a new S3 key {} for user {} of tenant {}.", k, username, tenantId);
      });
    }

    // Verify if S3 key need to be updated
    Map<String, UserKeyInfo> registeredUserKeys = userKeyInfoRepository
        .findByOwnerAndStorageTenantIdAndTypeAndDeletedFalse(username, storageTenantId, null).stream().collect(
            Collectors.toMap(UserKeyInfo::getId, k -> k));
    s3Credentials.forEach(c -> {
      // Sets the canonical id from the mapping for the credential's storage user when one exists,
      // then populates properties from the registered record for its access key, which is null
      // when there is no record.
      PlatformUserMapping mapping = platformUserMappingRepository
          .findFirstByPlatformAndTenantIdAndUserNameAndPlatformUserId(ContextHolder.getPlatformName(), tenantId,
              username, c.getStorageUserId());
      if (mapping != null) {
        c.setCanonicalUserId(mapping.getPlatformCanonicalId());
      }
      s3CredentialServiceHelper.populateProperties(registeredUserKeys.get(c.getAccessKey()), c, tenantId);
    });
    return s3Credentials;
  }

  @Override
  public S3Credential getImmutableCredential(String tenantId, String storageTenantId, String username, String storageUserId) {
	  // With the default storage user id, records saved without a storage user id count as
	  // belonging to the default user.
	  String defaultStorageUserId = platformService.getStorageUserId(TenantUser.fromTenantAndName(Tenant.fromId(tenantId), username));

	  // Keeps immutable, non-deleted USER keys whose storage user id matches. E.g. with default
	  // su1, a record with no storage user id matches a request for su1 but not one for su2.
	  // storageUserId must be non-null because equals is called on it.
	  List<UserKeyInfo> immutableKeys = userKeyInfoRepository.findByOwnerAndStorageTenantIdAndTypeAndPlatformAndImmutableTrueAndDeletedFalse(username, storageTenantId,
              S3Credential.S3CredentialType.USER, ContextHolder.getPlatformName()).stream()
          .filter(userKeyInfo -> storageUserId.equals(userKeyInfo.getStorageUserId())
			  || (storageUserId.equals(defaultStorageUserId) && userKeyInfo.getStorageUserId() == null))
              .collect(Collectors.toList());
	  if (CollectionUtils.isNotEmpty(immutableKeys)) {
		  // The first matching record's id serves as the access key for the lookup.
		  return getCredential(tenantId, username, immutableKeys.get(0).getId());
	  } else {
		  // With no immutable key, falls back to the refreshed key list and returns its first key
		  // for this storage user, or null when none match.
		  List<S3Credential> s3Credentials = refreshS3CredentialsByType(tenantId, username, S3Credential.S3CredentialType.USER).stream()
				  .filter(s3Credential -> s3Credential.getStorageUserId().equals(storageUserId))
				  .collect(Collectors.toList());

		  return CollectionUtils.isNotEmpty(s3Credentials) ? s3Credentials.get(0) : null;
	  }
  }

  @Override
  public PlatformType platform() {
    return PlatformType.OSIS;
  }
}
