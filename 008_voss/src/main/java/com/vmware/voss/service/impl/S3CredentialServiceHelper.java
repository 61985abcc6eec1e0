package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.client.AdminClient;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.data.converter.S3CredentialConverter;
import com.vmware.voss.data.model.PlatformUserMapping;
import com.vmware.voss.data.model.UserKeyInfo;
import com.vmware.voss.data.repository.PlatformUserMappingRepository;
import com.vmware.voss.data.repository.UserKeyInfoRepository;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.error.NotFoundException;
import com.vmware.voss.error.RestClientException;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.k8s.Cluster;
import com.vmware.voss.param.PageBuilder;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.service.CacheableVCloudUserService;
import com.vmware.voss.service.ClusterService;
import com.vmware.voss.service.ServiceBase;
import com.vmware.voss.service.TenantAliasService;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Component;

/**
 Helper operations for S3 access keys: lookup, validation, creation
 and soft deletion of the stored key info.
 */

@Component
@Scope("singleton")
public class S3CredentialServiceHelper extends ServiceBase {

   /**
    * Soft-delete marks a key by setting deleted and lastUpdate rather than removing the row.
    * Lookups here only ever find rows with deleted false, so a marked key disappears from them.
    */
   private static final Logger logger = LoggerFactory.getLogger(S3CredentialServiceHelper.class);

   @Autowired
   PlatformUserMappingRepository mappingRepository;
   @Autowired
   CacheableVCloudUserService vCloudUserService;
   @Autowired
   TenantAliasService tenantAliasService;
   @Autowired
   S3CredentialConverter credentialConverter;
   @Autowired
   UserKeyInfoRepository keyInfoRepository;
   @Autowired
   ClusterService clusterService;

   /**
    * Find the accesskey in DB, update its flag, 
    * -- set the delete flag as True
    * -- update the latest update time
    * @param accessKey
    */
   public void removeByAccessKey(String accessKey) {
       // Does nothing if the key is missing or already marked deleted, so repeating the call is
       // harmless.
       userKeyInfoRepository.findByIdAndDeletedFalse(accessKey)
               .ifPresent(userKeyInfo -> {
                   logger.debug("Delete user key info with access key {} in DB.", accessKey);
                   userKeyInfo.withDeleted(true);
                   userKeyInfo.withLastUpdate(new Date());
                   userKeyInfoRepository.saveAndFlush(userKeyInfo);
               });
   }

        
    /**
     * Find all the record by using certain tenantID, platform and type, 
     * remove it by flag and set the last update as sysTime.
     * @param tenantId
     * @param platformName
     * @param credentialType
     */
   public void deleteByStorageTenantIdAndPlatformAndType(String tenantId, String platformName, S3Credential.S3CredentialType credentialType) {
       List<UserKeyInfo> userKeyInfoList = userKeyInfoRepository.findByStorageTenantIdAndPlatformAndTypeAndDeletedFalse(tenantId, platformName, credentialType)
           .stream()
           .map(userKeyInfo -> userKeyInfo.withLastUpdate(new Date()).withDeleted(true))
           .collect(Collectors.toList());
       
       // Skips the repository call when no active rows match.
       if (CollectionUtils.isNotEmpty(userKeyInfoList)) {
           userKeyInfoRepository.saveAllAndFlush(userKeyInfoList);
       }
   }

    /**
     * Set the key deleted, search for the owner and tenantID and platform
     * @param owner
     * @param tenantId
     * @param platform
     */
    public void deleteByOwnerAndStorageTenantIdAndPlatform(String owner, String tenantId, String platform) {
        List<UserKeyInfo> userKeyInfoList = userKeyInfoRepository.findByOwnerAndStorageTenantIdAndPlatformAndDeletedFalse(owner, tenantId, platform)
                .stream()
                .map(userKeyInfo -> userKeyInfo.withLastUpdate(new Date()).withDeleted(true))
                .collect(Collectors.toList());
        
        if (CollectionUtils.isNotEmpty(userKeyInfoList)) {
            userKeyInfoRepository.saveAllAndFlush(userKeyInfoList);
        }
    }

    /**
     * Delete the customizedUserMapping keyInfo
     * @param owner
     * @param tenantId
     * @param defaultStorageUserId
     * @param platform
     */
    public void deleteByCustomizedUserMapping(String owner, String tenantId, String defaultStorageUserId, String platform) {
        // Every row the query returns is marked deleted with the current time. Nothing is written
        // when there are none.
        List<UserKeyInfo> userKeyInfoList = userKeyInfoRepository.findByCustomizedUserMapping(owner, tenantId, defaultStorageUserId, platform)
                .stream()
                .map(userKeyInfo -> userKeyInfo.withLastUpdate(new Date()).withDeleted(true))
                .collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(userKeyInfoList)) {
            userKeyInfoRepository.saveAllAndFlush(userKeyInfoList);
        }
    }

    /**
     * Obtain the S3 credential, search the accessKey from DB and Platform
     * 1.get s3Credential by accesskey through the platform admin client
     * 2.init the properties for the credential (owner, tenantID, last access time, immutable flag ... secret key etc)
     * @param tenantId
     * @param username
     * @param accessKey
     * @return
     */
    public S3Credential getS3CredentialByAccessKey(String tenantId, String username, String accessKey) {
        // Validates the caller and key ownership first, so the platform is only queried for a key
        // the caller may read. update is false, so immutable keys are allowed here.
        UserKeyInfo keyInfo = getUserKeyInfoAndValidate(username, accessKey, false);
        S3Credential s3Credential = platformBeanFactory.getPlatformBean(AdminClient.class).getUserS3Credential(accessKey);
        populateProperties(keyInfo, s3Credential, tenantId);
        return s3Credential;
    }

    /**
     *  It calls the getUserKeyInfoAndValidateOwner
     * @param username
     * @param accessKey
     * @param update
     * @return
     */
    public UserKeyInfo getUserKeyInfoAndValidate(String username, String accessKey, boolean update) {
        UserKeyInfo key = getUserKeyInfoAndValidateOwner(username, accessKey);
        // Immutable keys can still be read. Only the update path (update true) is rejected for
        // them.
        if (key.isImmutable() && update) {
            // Immutable keys cannot be updated
            throw new ForbiddenException("ERROR_IN_IMMUTABLE_KEY_UPDATE", accessKey);
        }
        return key;
    }

    /**
     Return an active s3Credential of the user, or create a new immutable one
     when none is active
     * @param credentials
     * @param tenantId
     * @param username
     * @param platform
     * @return
     */
    public S3Credential getOrCreateCredentialByUsername(List<S3Credential> credentials, String tenantId,
                                                        String username, String platform) {

        // Check if there's an active S3 key so that we can reuse it
        Optional<S3Credential> candidate = getS3CredentialPage(credentials, username, 0L, Long.MAX_VALUE, false)
                .getItems().stream()
                .filter(s3Credential -> s3Credential.isActive() == null || s3Credential.isActive())
                .findFirst();
        if (candidate.isPresent()) {
            logger.debug("Found an active S3 key candidate {} for user {} of tenant {}.", candidate.get().getAccessKey(),
                    username, tenantId);
            return candidate.get();
        }

        // Not found an active S3 key, then create...
        logger.debug("Not found an active S3 key for user {} of tenant {}.", username, tenantId);
        // Platform do not allow a user to create more keys than a specific limit, it is a business exception
        S3Credential newCandidate = createUserKey(tenantId, username, null, platform);
        // Do not allow modification of key generated by ourselves
        newCandidate.setImmutable(true);
        userKeyInfoRepository.save(credentialConverter.toPO(newCandidate, platform,
                tenantAliasService.getTenantAliasId(tenantId)));
        logger.debug("Created a new S3 key {} for user {} of tenant {}.", newCandidate.getAccessKey(),
                username, tenantId);
        return newCandidate;
    }

    /**
     * The s3CredentialPage with the clustername and related information, and return the page Object
     * @param s3Credentials
     * @param userName
     * @param offset
     * @param limit
     * @param force
     * @return
     */
    public Page<S3Credential> getS3CredentialPage(List<S3Credential> s3Credentials, String userName,
                                                  Long offset, Long limit, boolean force) {
        // force skips the permission check. Only callers that have already authorised the request
        // should pass true.
        if (! force) {
            validateUser(userName);
        }
        // Only the first 1000 clusters are used when tagging keys. Keys used by no listed cluster
        // get null for usedK8sClusters.
        List<Cluster> clusters = clusterService.listClusters(new PageOptions(0L, 1000L, "", ""), true).getItems();
        if (!clusters.isEmpty()) {
            Map<String, List<String>> keyClusterNameMap = clusters.stream()
                    .collect(Collectors.groupingBy(Cluster::getAccessKey, Collectors.mapping(Cluster::getName, Collectors.toList())));
            s3Credentials.stream().forEach(c -> c.setUsedK8sClusters(keyClusterNameMap.get(c.getAccessKey())));
        }
        return new PageBuilder<>(s3Credentials, offset, limit, true).build();
    }

    /**
     * Verify the username is valid and match certain platform
     * @param userName
     */
    public void validateUser(String userName) {
        // Access is allowed if any one of these holds: a system job context, no current user, a
        // tenant admin, a provider admin on AMAZON, or a caller whose own identity equals
        // userName.
        if (!ContextHolder.isSystemJobContext() && getCurrentUser() != null
                && TenantUser.Role.TENANT_ADMIN != getCurrentUserRole()
                && !validateAmazonProvider()
                && !validateUserByPlatforms(userName)) {
            throw new ForbiddenException("USER_ACCESS_PERMISSION_DENIED");
        }
    }

    /**
     * Check if the user match the specific storageUserId
     * @param tenantId
     * @param username
     * @param storageUserId
     */
    public void validateStorageUser(String tenantId, String username, String storageUserId) {
        // A null storageUserId means the default storage user, so there is nothing to check.
        if (storageUserId == null) {
            return;
        }
        List<String> storageUserIds = platformService.getAllStorageUserIds(TenantUser.fromTenantAndName(Tenant.fromId(tenantId), username));
        if (!storageUserIds.contains(storageUserId)) {
            throw new ForbiddenException("ERROR_MISMATCHED_STORAGE_USER", storageUserId, username);
        }
    }

    private boolean validateAmazonProvider() {
        return TenantUser.Role.PROVIDER_ADMIN == getCurrentUserRole()
                && PlatformType.AMAZON == ContextHolder.getPlatformType();
    }

    /**
     * On AMAZON the caller is compared by user id, and elsewhere by user name. The userName passed
     * in must use the matching form.
     */
    private boolean validateUserByPlatforms(String userName) {
        return PlatformType.AMAZON == ContextHolder.getPlatformType()
                ? getCurrentUser().getId().equals(userName) : getCurrentUser().getName().equals(userName);
    }

    /**
     * Assign the attributes of the target S3Credential
     * 
     * @param credential -- target object
     * @param tenantId -- TenantID
     * @param userId -- UserID
     * @param username  -- username, 
     */
    public void addS3CredentialProperties(S3Credential credential, String tenantId, String userId, String username) {
        // The credential is always marked immutable and active, whatever it held before.
        credential.setImmutable(Boolean.TRUE);
        credential.setActive(Boolean.TRUE);
        credential.setTenantId(tenantId);
        credential.setOwner(username);
        credential.setOwnerId(userId);
    }

    /**
     * Create S3 Key
     * 1. validate the storage user.
     * 2. create the credential on the platform and fill ownerName & ownerId & storageUserId
     * 3. save the key info with the storage tenant id to DB.
     * @param tenantId
     * @param userName
     * @param storageUserId
     * @param platform
     * @return
     */
    public S3Credential createUserKey(String tenantId, String userName, String storageUserId, String platform) {
        // This runs before the try, so a mismatched storage user fails with its own
        // ForbiddenException and not the count-limit one.
        validateStorageUser(tenantId, userName, storageUserId);

        try {
            String userId = getUserIdByName(tenantId, userName);
     
            S3Credential cred = platformService.createUserS3Credential(
                    TenantUser.fromTenantAndName(Tenant.fromId(tenantId), userName).withStorageUserId(storageUserId));
            logger.debug("Created USER credential {} for user {} | {} of tenant {}.",
                    cred.getAccessKey(), userName, storageUserId, tenantId);
            // The owner fields are set after the platform call, so the saved key info records the
            // caller, not whatever the platform returned.
            cred.setType(S3Credential.S3CredentialType.USER);
            cred.setTenantId(tenantId);
            cred.setOwner(userName);  //fill owner
            cred.setOwnerId(userId);

            cred.setStorageUserId(storageUserId);

            // Rows are stored under the tenant alias id, which is what
            // deleteByStorageTenantIdAndPlatformAndType queries by.
            String storageTenantId = tenantAliasService.getTenantAliasId(tenantId);
            // Save the userkeyinfo to DB.
            userKeyInfoRepository.save(credentialConverter.toPO(cred, platform, storageTenantId));

            return cred;
        } catch (RestClientException e) {
            // The platform answers 403 when the user already has its maximum number of keys. This
            // is reported as a count-limit error, and any other status is rethrown unchanged.
            if (HttpStatus.FORBIDDEN == e.getStatusCode()) {
                throw new ForbiddenException(e, "EXCEED_S3_CREDENTIAL_COUNT_LIMIT", storageUserId);
            } else {
                throw e;
            }
        }
    }

    /**
     * Collect the userId by user name.
     * @param tenantId -- tenant ID
     * @param username
     * @return
     */
    public String getUserIdByName(String tenantId, String username) {
        String userId = null;
        // Tries a stored mapping first, then the logged-in user's id, then a vCloud lookup.
        // Returns null if all three fail.
        PlatformUserMapping mapping = mappingRepository.findFirstByTenantIdAndUserName(tenantId, username);
        if (mapping != null) {
            userId = mapping.getUserId();
        } else {
            userId = isCurrentUser(tenantId, username) ? getCurrentUser().getId() :
                    getUserIdByVCloud(tenantId, username);
        }
        return userId;
    }

    /**
     * Copy the properties of the stored key info onto the S3Credential
     * @param keyInfo
     * @param s3Credential
     * @param tenantId
     */
    public void populateProperties(UserKeyInfo keyInfo, S3Credential s3Credential, String tenantId) {
        // Returns without changes if either argument is null.
        if (s3Credential == null || keyInfo == null) {
            return;
        }

        // Falls back to asking the platform when the stored row has no storage user id.
        String storageUserId = keyInfo.getStorageUserId() != null ? keyInfo.getStorageUserId() :
                platformService.getStorageUserId(TenantUser.fromTenantAndName(Tenant.fromId(tenantId), keyInfo.getOwner()));
        //supply the canonical id in the credential response when a mapping exists
        PlatformUserMapping mapping = mappingRepository.findFirstByPlatformAndTenantIdAndUserNameAndPlatformUserId(
                ContextHolder.getPlatformName(),
                tenantId,
                keyInfo.getOwner(),
                storageUserId);
        if (mapping != null) {
            s3Credential.setCanonicalUserId(mapping.getPlatformCanonicalId());
        }

        s3Credential.setTenantId(tenantId);
        s3Credential.setOwner(keyInfo.getOwner());
        s3Credential.setType(keyInfo.getType());
        s3Credential.setLastAccessDate(keyInfo.getLastAccessDate());
        s3Credential.setImmutable(keyInfo.isImmutable());
        s3Credential.setAppName(keyInfo.getAppName());
        
        s3Credential.setAllowedBuckets(keyInfo.getAllowedBuckets());
        
        // The platform response may already carry a secret. The stored, decrypted secret is used
        // only when it is blank.
        if (StringUtils.isBlank(s3Credential.getSecretKey())) {
            s3Credential.setSecretKey(keyInfo.getSecretKeyWithDecryption());
        }
    }

    /**
     * Check whether the given user and tenant are the logged-in user and tenant
     * @param tenantId
     * @param username
     * @return
     */
    public boolean isCurrentUser(String tenantId, String username) {
        // username and tenantId must not be null, since equals is called on them.
        return getCurrentUser() != null && username.equals(getCurrentUser().getName())
                && tenantId.equals(getCurrentTenantId());
    }

    /**
     * Get the vCloud userId by name
     * @param tenantId
     * @param username
     * @return tenantuser id
     * 
     */
    public String getUserIdByVCloud(String tenantId, String username) {
        TenantUser tu = vCloudUserService.getVcloudUser(tenantId, username);
        if (tu == null) {
            logger.debug("vCD user {} | {} is not found.", username, tenantId);
        }
        return tu == null ? null : tu.getId();
    }

    /**
     * S3 key validation logic
     * 1. find the non-deleted key by ID in DB, fail with bad credentials otherwise
     * 2. decrypt the secretkey and set it as secretkey in userkeyinfo
     * @param accessKey
     * @return
     */
    public UserKeyInfo getCompleteKeyInfoFromDb(String accessKey) {
        // This throws Spring Security's BadCredentialsException, so an unknown or deleted key
        // counts as an authentication failure rather than a not-found error.
        UserKeyInfo userKeyInfo = keyInfoRepository.findByIdAndDeletedFalse(accessKey)
            .orElseThrow(() -> getBadCredentialsException(accessKey, "NOT_REGISTERED_S3_ACCESS_KEY"));
        // The secret in the returned object is replaced with its decrypted value. This method does
        // not save it.
        userKeyInfo.setSecretKey(userKeyInfo.getSecretKeyWithDecryption());
        return userKeyInfo;
    }

    public static BadCredentialsException getBadCredentialsException(String accessKey, String code) {
    	return new BadCredentialsException(MessageBundle.INSTANCE.get(code, accessKey));
    }

    /**
     * Get the userKey from db, and check if the username matches the key owner
     * @param username
     * @param accessKey
     * @return
     */
    private UserKeyInfo getUserKeyInfoAndValidateOwner(String username, String accessKey) {
        // The permission check runs before the lookup. username must not be null, since equals is
        // called on it.
        validateUser(username);
        UserKeyInfo key = userKeyInfoRepository.findByIdAndDeletedFalse(accessKey)
                .orElseThrow(() -> new NotFoundException("NOT_REGISTERED_S3_ACCESS_KEY", accessKey));
        // A key owned by someone else is a state conflict and is rejected even when validateUser
        // passed.
        if (!username.equals(key.getOwner())) {
            throw new BadRequestException(ErrorCategory.STATE_CONFLICT,
                    "MISMATCH_USERNAME_ACCESS_KEY", username, accessKey);
        }
        return key;
    }
}
