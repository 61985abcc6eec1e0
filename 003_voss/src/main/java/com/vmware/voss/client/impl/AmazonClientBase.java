/*
 * Provides the shared AWS plumbing for storage clients. It makes sure each account has a tenant
 * admin IAM user carrying a valid inline admin policy. It sends IAM requests either through an STS
 * assumed-role client for the account or through the admin's access key stored in
 * userKeyInfoRepository. When a stored-key request fails with 401 or 403, the cached client is
 * evicted and the stored key is reread; if that key also fails, credentialService rotates it and
 * the request is sent once more. Clients are built and cached by the IAM and S3 factories.
 */
package com.vmware.voss.client.impl;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.AmazonWebServiceResult;
import com.amazonaws.ResponseMetadata;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.AmazonIdentityManagementException;
import com.amazonaws.services.identitymanagement.model.CreateUserRequest;
import com.amazonaws.services.identitymanagement.model.CreateUserResult;
import com.amazonaws.services.identitymanagement.model.GetUserPolicyRequest;
import com.amazonaws.services.identitymanagement.model.GetUserPolicyResult;
import com.amazonaws.services.identitymanagement.model.GetUserRequest;
import com.amazonaws.services.identitymanagement.model.GetUserResult;
import com.amazonaws.services.identitymanagement.model.NoSuchEntityException;
import com.amazonaws.services.identitymanagement.model.PutUserPolicyRequest;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.Owner;
import com.amazonaws.services.securitytoken.model.Credentials;
import com.vmware.voss.PlatformType;
import com.vmware.voss.client.data.converter.AmazonS3CredentialConverter;
import com.vmware.voss.client.factory.AmazonIamClientFactory;
import com.vmware.voss.client.factory.AmazonS3ClientFactory;
import com.vmware.voss.config.OssCaches;
import com.vmware.voss.data.model.UserKeyInfo;
import com.vmware.voss.data.repository.UserKeyInfoRepository;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.internal.StorageUser;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.service.CredentialService;
import com.vmware.voss.util.AmazonModelConverter;
import com.vmware.voss.util.AmazonPlatformIdentifierHelper;
import com.vmware.voss.util.AmazonUtil;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

/**
 * env, getClientConfig and getRequestHandler are used here but declared in the superclass chain,
 * and subclasses reach them through this class.
 */
public class AmazonClientBase extends RawStorageClientBase {

    private static final Logger logger = LoggerFactory.getLogger(AmazonClientBase.class);

    /**
     * Supplies temporary assumed-role credentials per account, and every getIamClientWithSTS and
     * getS3Client call goes through it.
     */
    @Autowired
    protected AmazonStsClientImpl stsManager;
    /**
     * Queried by admin name, account id and the USER type to find the admin's stored, non-deleted
     * access key.
     */
    @Autowired
    protected UserKeyInfoRepository userKeyInfoRepository;
    /**
     * Rotates the admin key when no key is stored or when AWS rejects the current one.
     */
    @Autowired
    protected CredentialService credentialService;

    @Autowired
    private AmazonS3ClientFactory s3ClientFactory;
    @Autowired
    private AmazonIamClientFactory iamClientFactory;

    @Autowired
    private AmazonPlatformIdentifierHelper identifierHelper;
    @Autowired
    protected AmazonS3CredentialConverter credentialConverter;

    // getOrCreateTA() reuses the tenant admin of the account if it exists already, instead of creating one.
    protected StorageUser getOrCreateTenantAdmin(String accountId) {
        // The admin user and policy are settled first, so a failing S3 owner lookup throws after
        // those IAM changes have already been made.
        StorageUser admin = getOrCreateTA(accountId);
        admin.setCanonicalUserId(getS3AccountOwner(accountId));
        return admin;
    }

    /**
     * For an existing admin this step repeats harmlessly: a user found by name is reused and only
     * its policy is checked. A missing user (getAdminUser returns null) is created.
     */
    private StorageUser getOrCreateTA(String accountId) {
        StorageUser admin = getAdminUser(accountId);
        if (admin == null) {
            admin = createAdminUser(accountId);
        }
        // This runs for both found and new users, so an admin whose policy was removed or altered
        // gets it written again.
        getOrPutAdminPolicy(accountId, admin.getUserId());
        return admin;
    }

    private StorageUser createAdminUser(String accountId) {
        String adminUsername = getAdminUsernameFromAccountId(accountId);
        CreateUserResult result;
        try {
            // The assumed-role client is used because the admin user may not exist yet and so has
            // no key of its own. IAM errors, including a name that is already taken, are logged
            // and rethrown.
            result = getIamClientWithSTS(accountId).createUser(new CreateUserRequest().withUserName(adminUsername));
        } catch (AmazonIdentityManagementException e) {
            logger.error(MessageBundle.INSTANCE.get("ERROR_CREATE_ADMIN_USER", adminUsername, accountId), e);
            throw e;
        }
        return AmazonModelConverter.toStorageUser(result.getUser(), true);
    }

    /**
     * Returns the canonical id of the account's S3 owner, which getOrCreateTenantAdmin stores on
     * the admin. S3 failures are logged and rethrown rather than turned into null.
     */
    protected String getS3AccountOwner(String accountId) {
        try {
            Owner owner = getS3Client(accountId).getS3AccountOwner();
            return owner.getId();
        } catch (AmazonS3Exception e) {
            logger.error(MessageBundle.INSTANCE.get("ERROR_GET_ACCOUNT_OWNER", accountId), e);
            throw e;
        }
    }

    private StorageUser getAdminUser(String accountId) {
        String adminUsername = getAdminUsernameFromAccountId(accountId);
        GetUserResult result;
        try {
            result = getIamClientWithSTS(accountId).getUser(new GetUserRequest().withUserName(adminUsername));
        } catch (NoSuchEntityException e) {
            // Only a missing user maps to null, which makes getOrCreateTA create it. Other IAM
            // errors propagate to the caller.
            logger.error(MessageBundle.INSTANCE.get("ERROR_GET_ADMIN_USER", accountId), adminUsername);
            return null;
        }
        // A result without a user is treated the same as a missing user.
        if (result == null || result.getUser() == null) {
            return null;
        }
        return AmazonModelConverter.toStorageUser(result.getUser(), true);
    }

    /**
     * The admin policy is written only when the current one is absent, blank or fails
     * AmazonUtil.validateAdminPolicyDoc.
     */
    private void getOrPutAdminPolicy(String accountId, String username) {
        if (!hasValidAdminPolicy(accountId, username)) {
            putAdminPolicy(accountId, username);
        }
    }

    private void putAdminPolicy(String accountId, String username) {
        try {
            PutUserPolicyRequest request = AmazonUtil.getPutAdminPolicyRequest(username, accountId);
            getIamClientWithSTS(accountId).putUserPolicy(request);
        } catch (AmazonIdentityManagementException e) {
            // Failures are rethrown, so getOrCreateTenantAdmin fails whenever the policy cannot be
            // written.
            logger.error(MessageBundle.INSTANCE.get("ERROR_PUT_ADMIN_POLICY", username, accountId), e);
            throw e;
        }
    }

    private boolean hasValidAdminPolicy(String accountId, String username) {
        GetUserPolicyResult policyResult = getAdminPolicy(accountId, username);
        // The check short-circuits, so a blank document never reaches validateAdminPolicyDoc.
        return policyResult != null && StringUtils.isNotBlank(policyResult.getPolicyDocument())
                && AmazonUtil.validateAdminPolicyDoc(policyResult.getPolicyDocument());
    }

    private GetUserPolicyResult getAdminPolicy(String accountId, String username) {
        try {
            GetUserPolicyRequest request = AmazonUtil.getGetAdminPolicyRequest(username, accountId);
            return getIamClientWithSTS(accountId).getUserPolicy(request);
        } catch (AmazonIdentityManagementException e) {
            logger.error(MessageBundle.INSTANCE.get("ERROR_GET_ADMIN_POLICY", username, accountId), e);
            // Any IAM error here becomes null, including NoSuchEntityException for an absent
            // policy. hasValidAdminPolicy treats null as invalid, which leads to a put.
            return null;
        }
    }

    protected boolean isSuccessful(AmazonWebServiceResult<ResponseMetadata> result) {
        // Only 2xx HTTP codes count as success, and a null result counts as a failure.
        return result != null && HttpStatus.valueOf(result.getSdkHttpMetadata().getHttpStatusCode()).is2xxSuccessful();
    }

    /**
     * The sending client is chosen by iamUsername. If AmazonUtil.isTenantAdmin accepts it, the
     * request goes once through the assumed-role client and any error propagates. Otherwise
     * getResponseWithRetry sends the request with the admin's stored key.
     */
    protected <T extends AmazonWebServiceResult<ResponseMetadata>, P extends AmazonWebServiceRequest> T getResponseDependsOnRole(String accountId, String iamUsername, P realRequest, AmazonAdminRequestHelper.AdminRequestRetriever<T, P> retriever) {
        if (AmazonUtil.isTenantAdmin(iamUsername)) {
            return retriever.sendRequest(getIamClientWithSTS(accountId), realRequest);
        } else {
            return getResponseWithRetry(accountId, realRequest, retriever);
        }
    }

    /**
     * Trace: if the stored key AK1 gets a 403, the cached IAM client for the admin and AK1 is
     * evicted and retry runs. A 500 evicts the same entry and the exception is rethrown.
     */
    protected <T extends AmazonWebServiceResult<ResponseMetadata>, P extends AmazonWebServiceRequest> T getResponseWithRetry(String accountId, P realRequest, AmazonAdminRequestHelper.AdminRequestRetriever<T, P> retriever) {
        String adminUsername;
        // getAdminCredential may create the admin and rotate a key when none is stored, so this
        // call can change IAM before the request is even sent.
        S3Credential credential = getAdminCredential(accountId);
        AmazonIdentityManagement iamClient = getIamClient(credential);
        try {
            return retriever.sendRequest(iamClient, realRequest);
        } catch (AmazonIdentityManagementException e) {
            adminUsername = getAdminUsernameFromAccountId(accountId);
            String legacyAccessKey = credential.getAccessKey();
            logger.debug("Amazon iam client for admin session for account {} and accessKey {} is failed.", accountId, legacyAccessKey);
            // Only 401 and 403 lead to a retry, since they point at a rejected key. Every other
            // status goes straight back to the caller.
            if (Arrays.asList(HttpStatus.UNAUTHORIZED.value(), HttpStatus.FORBIDDEN.value()).contains(e.getStatusCode())) {
                // The entry is evicted before retrying so the failed client is not served from the
                // cache again for this key.
                OssCaches.getInstance().removeIamClientCache(adminUsername, legacyAccessKey);
                logger.debug("401/403 error received from AWS with error code {} and message {}. Retry get latest credential for account {}",
                        e.getErrorCode(), e.getErrorMessage(), accountId);
                return retry(accountId, legacyAccessKey, realRequest, retriever);
            } else {
                OssCaches.getInstance().removeIamClientCache(adminUsername, credential.getAccessKey());
                throw e;
            }
        }
    }

    /**
     * synchronized on this bean, so concurrent callers that failed on the same key run one at a
     * time. E.g. thread A rotates AK1 to AK2. Thread B, still holding legacy AK1, then rereads
     * AK2, finds it differs, and resends with AK2 without rotating again.
     */
    private synchronized <T extends AmazonWebServiceResult<ResponseMetadata>, P extends AmazonWebServiceRequest> T retry(String accountId, String legacyAccessKey, P realRequest, AmazonAdminRequestHelper.AdminRequestRetriever<T, P> retriever) {
        // The key is reread inside the lock to see whether another thread has already replaced the
        // key that failed.
        S3Credential latestAdminCredential = getAdminCredential(accountId);
        String latestAccessKey = latestAdminCredential.getAccessKey();
        try {
            // An unchanged access key skips the resend and goes straight to credential rotation
            if (latestAccessKey.equals(legacyAccessKey)) {
                throw new AmazonIdentityManagementException("Skip resend request for test since credential is identical.");
            }
            AmazonIdentityManagement latestIamClient = getIamClient(latestAdminCredential);
            return retriever.sendRequest(latestIamClient, realRequest);
        } catch (AmazonIdentityManagementException e) {
            String adminUsername = getAdminUsernameFromAccountId(accountId);
            // The client for the latest key is evicted so later calls do not reuse it while that
            // key is being rotated.
            OssCaches.getInstance().removeIamClientCache(adminUsername, latestAccessKey);

            logger.debug("IAM client with latest access key {} received failure. Start synchronized rotation for credentials of account {}.", latestAccessKey, accountId);
            // The failed latest key is passed to rotateCredential as the key being replaced.
            S3Credential newCredential = credentialService.rotateCredential(accountId, adminUsername, latestAccessKey, true);
            logger.debug("Successfully retry get iam client by rotating credential for admin user of account {}. New credential with access key {} is assigned.",
                    accountId, newCredential.getAccessKey());
            // The resend with the new key is the last attempt, and any exception from it
            // propagates out of retry.
            return  retriever.sendRequest(getIamClient(newCredential), realRequest);
        }
    }

    /**
     * When several stored entries match, the first one in the list is used.
     */
    private S3Credential getAdminCredential(String accountId) {
        String adminName = getAdminUsernameFromAccountId(accountId);
        List<UserKeyInfo> keyInfoList = userKeyInfoRepository.findByOwnerAndStorageTenantIdAndTypeAndDeletedFalse(
                adminName,
                accountId,
                S3Credential.S3CredentialType.USER);
        if (CollectionUtils.isEmpty(keyInfoList)) {
            // The returned user is ignored. The call is made for its side effect of creating the
            // admin and its policy before a key is made for that user.
            getOrCreateTA(accountId);
            logger.error(MessageBundle.INSTANCE.get("ERROR_NO_ADMIN_CREDENTIAL_EXISTS", accountId));
            // The previous-key argument is StringUtils.EMPTY because no stored key exists to be
            // replaced.
            return credentialService.rotateCredential(accountId, adminName, StringUtils.EMPTY, true);
        } else {
            return credentialConverter.fromPO(keyInfoList.get(0), PlatformType.AMAZON.name());
        }
    }

    private AmazonIdentityManagement getIamClientWithSTS(String accountId) {
        // A blank account id is rejected before any STS call is made.
        if (StringUtils.isBlank(accountId)) {
            throw new IllegalArgumentException(MessageBundle.INSTANCE.get("ERROR_NO_ACCOUNT_ID"));
        }
        Credentials credentials = stsManager.getAssumedRoleCredentials(accountId);
        return getIamClient(credentials);
    }

    /**
     * Only the access and secret key are copied into a StorageUserCredential, the type the IAM
     * factory takes for static keys.
     */
    private AmazonIdentityManagement getIamClient(S3Credential s3Credential) {
        StorageUserCredential userCredential = new StorageUserCredential();
        userCredential.setAccessKey(s3Credential.getAccessKey());
        userCredential.setSecretKey(s3Credential.getSecretKey());
        return iamClientFactory.getIamClient(userCredential, getClientConfig(), env.getRegion());
    }

    /**
     * This overload serves temporary STS credentials and uses the factory's Credentials variant.
     */
    protected AmazonIdentityManagement getIamClient(Credentials credentials) {
        return iamClientFactory.getIamClient(credentials, getClientConfig(), env.getRegion());
    }

    /**
     * The client always acts with the account's assumed role and adds the handler from
     * getRequestHandler.
     */
    protected AmazonS3 getS3Client(String accountId) {
        Credentials credentials = stsManager.getAssumedRoleCredentials(accountId);
        return s3ClientFactory.getAwsS3Client(credentials, getClientConfig(), env.getRegion(), getRequestHandler());
    }

    /**
     * Every admin lookup, creation, cache eviction and rotation derives the admin name here, so
     * they all agree on one name per account.
     */
    protected String getAdminUsernameFromAccountId(String accountId) {
        return identifierHelper.getAdminUserName(accountId);
    }

}
