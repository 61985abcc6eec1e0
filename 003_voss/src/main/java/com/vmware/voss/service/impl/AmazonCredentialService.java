/*
 * Manages S3 access keys of IAM users on the Amazon platform and keeps the IAM keys, handled
 * through adminClient, in step with the userKeyInfoRepository records. Tenants map to AWS account
 * ids and users to IAM names through identifierHelper. Reads return only immutable, non-deleted
 * USER keys stored under that owner and account. Listing with no stored key creates one lazily,
 * and creates the IAM user too if it is missing. Rotation drops the given key from the caches and
 * the database, deletes the least recently used IAM key when two or more exist, then creates and
 * saves a fresh key.
 */
package com.vmware.voss.service.impl;

import com.amazonaws.services.identitymanagement.model.NoSuchEntityException;
import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.config.OssCaches;
import com.vmware.voss.data.model.UserKeyInfo;
import com.vmware.voss.error.NotImplementedException;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.CredentialRequest;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.S3Credential.S3CredentialType;
import com.vmware.voss.model.internal.StorageUser;
import com.vmware.voss.service.CredentialService;
import com.vmware.voss.util.AmazonPlatformIdentifierHelper;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

@Service
@ConditionalOnPlatform(platforms = PlatformType.AMAZON, type = CredentialService.class)
public class AmazonCredentialService extends S3CredentialServiceBase {
    private static final Logger logger = LoggerFactory.getLogger(AmazonCredentialService.class);

    @Autowired
    AmazonPlatformIdentifierHelper identifierHelper;

    @Override
    public S3Credential createCredential(String tenantId, String username, CredentialRequest credentialRequest) {
        // The storage user id is passed only when a request is given; createCredential(tenantId,
        // username, null) from getOrCreateCredential passes null.
        S3Credential newCandidate = s3CredentialServiceHelper.createUserKey(tenantId,
                username, credentialRequest == null ? null : credentialRequest.getStorageUserId(), platform().name());
        // kept under the IAM user name, the owner the reads of this service look for
        newCandidate.setOwner(getUserVcdId(tenantId, username));
        // The record's storage tenant id is the AWS account id, matching the lookup in
        // getUserCredentialsFromDB.
        userKeyInfoRepository.save(credentialConverter.toPO(newCandidate, platform().name(), identifierHelper.getAccountId(tenantId)));
        if (logger.isDebugEnabled()) {
            logger.debug("Created a new S3 key {} for IAM user {} (vcd user name = {}) of tenant {}.",
                    newCandidate.getAccessKey(), identifierHelper.getTenantUserIAMName(tenantId, username), username, tenantId);
        }
        return newCandidate;
    }

    @Override
    public S3Credential getCredential(String tenantId, String username, String accessKey) {
        // The key is checked against the resolved owner before its stored record is converted and
        // returned.
        UserKeyInfo dbKeyInfo = s3CredentialServiceHelper.getUserKeyInfoAndValidate(getUserVcdId(tenantId, username), accessKey, false);
        return credentialConverter.fromPO(dbKeyInfo, platform().name());
    }

    /**
     * The read and any lazy creation below run in one READ_COMMITTED transaction.
     */
    @Override
    @Transactional(isolation = Isolation.READ_COMMITTED)
    public Page<S3Credential> getCredentials(String tenantId, String username, S3CredentialType type, Long offset, Long limit) {
        String storageUsername = getUserVcdId(tenantId, username);
        List<S3Credential> credentials = getUserCredentialsFromDB(tenantId, storageUsername);

        // Create an item in DB lazily
        if (CollectionUtils.isEmpty(credentials)) {
            String accountId = identifierHelper.getAccountId(tenantId);
            S3Credential credential;
            try {
                // An empty access key skips the cache and database removal, and force skips user
                // validation, so this only trims old IAM keys and creates a new one.
                credential = rotateCredential(accountId, storageUsername, "", true);
            } catch (NoSuchEntityException e) {
                logger.debug("The IAM user {} is not created in account {}. Create it before listing credentials.", storageUsername, accountId);
                // IAM reports the user as missing: create the user, then its first key, then save
                // the record. No trimming is needed because a new user has no keys.
                StorageUser user = new StorageUser(tenantId, username);
                user.setDisplayName(username);
                adminClient.createUser(user, accountId, storageUsername);
                credential = adminClient.createUserS3Credential(accountId, storageUsername);
                s3CredentialServiceHelper.addS3CredentialProperties(credential, tenantId, storageUsername, storageUsername);
                userKeyInfoRepository.save(credentialConverter.toPO(credential, PlatformType.AMAZON.name(), accountId));
            }
            credentials = Collections.singletonList(credential);
        }

        return s3CredentialServiceHelper.getS3CredentialPage(credentials, storageUsername, offset, limit, false);
    }

    private List<S3Credential> getUserCredentialsFromDB(String tenantId, String storageUsername) {
        String accountId = identifierHelper.getAccountId(tenantId);
        // A blank account id means the tenant has no AWS account, so lookups stop with
        // IllegalArgumentException.
        if (StringUtils.isBlank(accountId)) {
            throw new IllegalArgumentException(MessageBundle.INSTANCE.get("ERROR_TENANT_NOT_ONBOARD", platform()));
        }
        List<UserKeyInfo> keyInfoList = userKeyInfoRepository.findByOwnerAndStorageTenantIdAndTypeAndPlatformAndImmutableTrueAndDeletedFalse(storageUsername, accountId,
                S3CredentialType.USER, platform().name());
        // A null or empty repository result maps to an empty list, never null.
        return CollectionUtils.isEmpty(keyInfoList) ? Collections.emptyList() : keyInfoList.stream()
                .map(keyInfo -> credentialConverter.fromPO(keyInfo, platform().name()))
                .collect(Collectors.toList());
    }

    /**
     * Prefers the IAM name from identifierHelper. When that is null, it uses the current user's id
     * if the name is the current user's, and otherwise the id from getUserIdByVCloud.
     */
    private String getUserVcdId(String tenantId, String username) {
        String storageUsername = identifierHelper.getTenantUserIAMName(tenantId, username);
        if (storageUsername == null) {
            storageUsername = s3CredentialServiceHelper.isCurrentUser(tenantId, username) ?
                    getCurrentUser().getId() : s3CredentialServiceHelper.getUserIdByVCloud(tenantId, username);
        }
        return storageUsername;
    }

    @Override
    public S3Credential getOrCreateCredential(String tenantId, String username, boolean force) {
        // Takes the IAM name from identifierHelper directly, without the fallback that
        // getUserVcdId applies.
        String storageUsername = identifierHelper.getTenantUserIAMName(tenantId, username);
        List<S3Credential> credentials = getUserCredentialsFromDB(tenantId, storageUsername);
        if (CollectionUtils.isNotEmpty(credentials)) {
            // With several stored keys, the first in repository order is returned.
            S3Credential credential = credentials.get(0);
            if (logger.isDebugEnabled()) {
                logger.debug("Found an active S3 key candidate {} for user {} of tenant {}.",
                        credential.getAccessKey(), username, tenantId);
            }
            return credential;
        }
        logger.debug("Not found an active S3 key for user {} of tenant {}.", username, tenantId);
        return createCredential(tenantId, username, null);
    }

    @Override
    public S3Credential activateCredential(String tenantId, String username, String accessKey) {
        // Ownership is validated before the key is enabled in IAM; the database record is not
        // changed here.
        s3CredentialServiceHelper.getUserKeyInfoAndValidate(getUserVcdId(tenantId, username), accessKey, false);
        return adminClient.enableUserS3Credential(accessKey);
    }

    @Override
    public S3Credential deactivateCredential(String tenantId, String username, String accessKey) {
        s3CredentialServiceHelper.getUserKeyInfoAndValidate(getUserVcdId(tenantId, username), accessKey, false);
        return adminClient.disableUserS3Credential(accessKey);
    }


    @Override
    public void deactivateAllCredential(String tenantId, String username, List<S3Credential> s3Credentials) {
        // Only keys already marked active are disabled in IAM, and the database is not touched. An
        // empty or all-inactive list returns early.
        final List<S3Credential> activeS3Credentials =
                s3Credentials.stream().filter(S3Credential::isActive).collect(Collectors.toList());
        if (activeS3Credentials.isEmpty()) {
            logger.debug("No active s3 keys are found for user {} | {}", username, tenantId);
            return;
        }

        for (final S3Credential s3Credential : activeS3Credentials) {
            String accessKey = s3Credential.getAccessKey();
            adminClient.disableUserS3Credential(accessKey);
        }
    }

    @Override
    public void removeCredential(String accountId, String iamUsername, String accessKey) {
        // The IAM key is removed first. The database delete is keyed by the access key.
        adminClient.removeUserS3Credential(accountId, iamUsername, accessKey);
        s3CredentialServiceHelper.removeByAccessKey(accessKey);
    }

    @Override
    public UserKeyInfo getUserKeyInfo(String accessKey) {
        return s3CredentialServiceHelper.getCompleteKeyInfoFromDb(accessKey);
    }

    @Override
    public S3Credential rotateCredential(String accountId, String iamUsername, String accessKey, boolean force) {
        logger.debug("Trying rotate credential for IAM user {} in AWS account {} with access key {}.", iamUsername, accountId, accessKey);
        // Callers that pass "" (getCredentials, getImmutableCredential) skip this eviction, since
        // there is no old key to drop.
        if (StringUtils.isNotBlank(accessKey)) {
            OssCaches.getInstance().removeKeyInfo(accessKey);
            OssCaches.getInstance().removeAmazonUserCredential(iamUsername, accountId, accessKey);
            logger.debug("Delete user key info with access key {} in cache.", accessKey);
            s3CredentialServiceHelper.removeByAccessKey(accessKey);
        }

        // force skips validateUser; both internal callers pass true.
        if (!force) {
            s3CredentialServiceHelper.validateUser(iamUsername);
        }

        // If there are more than 1 s3 credential, delete the one least recently used.
        List<S3Credential> s3Credentials = adminClient.listUserS3Credentials(accountId, iamUsername, S3CredentialType.USER);
        // IAM allows at most two access keys per user, so one is deleted before creating another.
        // Example: key A last used yesterday and key B never used (null date); nullsFirst makes B
        // the minimum, so B is deleted.
        if (CollectionUtils.isNotEmpty(s3Credentials) && s3Credentials.size() >= 2) {
            String lastUsedAccessKey = s3Credentials.stream()
                    .min(Comparator.comparing(S3Credential::getLastAccessDate, Comparator.nullsFirst(Comparator.naturalOrder())))
                    .map(S3Credential::getAccessKey).orElse(s3Credentials.get(0).getAccessKey());
            logger.debug("Delete user key pair with less used access key {} on Amazon since there is more than one key detected in rotation.", lastUsedAccessKey);
            // Deletes in IAM first and then the database record, through removeCredential.
            removeCredential(accountId, iamUsername, lastUsedAccessKey);
        }
        return createAndSaveCredential(accountId, iamUsername);
    }

    private S3Credential createAndSaveCredential(String accountId, String iamUsername) {
        S3Credential credential = adminClient.createUserS3Credential(accountId, iamUsername);
        // With no current user, the account id is recorded as the tenant id.
        String tenantId = getCurrentUser() == null ? accountId : getCurrentTenantId();
        s3CredentialServiceHelper.addS3CredentialProperties(credential, tenantId, iamUsername, iamUsername);
        userKeyInfoRepository.save(credentialConverter.toPO(credential, platform().name(), accountId));
        if (logger.isDebugEnabled()) {
            logger.debug("Finish rotation of credential for IAM user {} in AWS account {} with new access key {}.",
                iamUsername, accountId, credential.getAccessKey());
        }
        return credential;
    }

    @Override
    public List<S3Credential> refreshS3CredentialsByType(String tenantId, String iamUsername, S3CredentialType credentialType) {
        // Always throws; this service does not support refreshing by type.
        throw new NotImplementedException();
    }

    @Override
    public S3Credential getImmutableCredential(String tenantId, String accountId, String username, String storageUserId) {

        // Resolves the IAM name without the getUserVcdId fallback, so a null name goes into the
        // lookup as is.
        String storageUsername = identifierHelper.getTenantUserIAMName(tenantId, username);
        List<S3Credential> dbCredentials = getUserCredentialsFromDB(tenantId, storageUsername);
        if (CollectionUtils.isNotEmpty(dbCredentials)) {
            return dbCredentials.get(0);
        }
        // With no stored key, a forced rotation with no old key trims IAM to one key, then creates
        // and saves a new one.
        return rotateCredential(accountId, storageUsername, "", true);
    }

    @Override
    public PlatformType platform() {
        return PlatformType.AMAZON;
    }

}
