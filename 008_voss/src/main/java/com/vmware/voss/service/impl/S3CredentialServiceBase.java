/*
 * Provides the shared behaviour of platform-specific S3 credential services: listing keys by type,
 * promoting a candidate key to immutable, resolving a key's stored record plus secret, and
 * creating a user with a first key. afterPropertiesSet must run before adminClient is used, since
 * it resolves the admin client for this service's platform. getCredentials refreshes credentials
 * through a subclass-supplied method and pages them through the helper. Promotion marks the key
 * immutable on the returned object and on its database record.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformAware;
import com.vmware.voss.client.AdminClient;
import com.vmware.voss.data.converter.S3CredentialConverter;
import com.vmware.voss.data.model.UserKeyInfo;
import com.vmware.voss.data.repository.UserKeyInfoRepository;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.service.CacheableVCloudUserService;
import com.vmware.voss.service.CredentialService;
import com.vmware.voss.service.ServiceBase;
import com.vmware.voss.service.TenantAliasService;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

public abstract class S3CredentialServiceBase extends ServiceBase
    implements CredentialService, InitializingBean, PlatformAware {

    private static final Logger logger = LoggerFactory.getLogger(S3CredentialServiceBase.class);

    protected AdminClient adminClient;

    @Autowired
    S3CredentialServiceHelper s3CredentialServiceHelper;

    @Autowired
    CacheableVCloudUserService vCloudUserService;

    @Autowired
    TenantAliasService tenantAliasService;

    @Autowired
    S3CredentialConverter credentialConverter;

    @Autowired
    UserKeyInfoRepository keyInfoRepository;

    public void afterPropertiesSet() throws Exception {
        // Resolves the admin client bean for the platform this instance reports.
        adminClient = platformBeanFactory.getPlatformBean(this.platform(), AdminClient.class);
    }

    @Transactional(isolation = Isolation.READ_COMMITTED)
    public Page<S3Credential> getCredentials(String tenantId, String userName,
                                             S3Credential.S3CredentialType type,
                                             Long offset, Long limit) {
        // Credentials are refreshed by type before paging, so the page reflects the refreshed
        // list.
        List<S3Credential> userCredentials = refreshS3CredentialsByType(tenantId, userName, type);
        return s3CredentialServiceHelper.getS3CredentialPage(userCredentials, userName, offset, limit, false);
    }

    public S3Credential promoteCandidateCredential(String tenantId, String username) {
        S3Credential candidate = getOrCreateCredential(tenantId, username, false);
        candidate.setImmutable(true);
        String accessKey = candidate.getAccessKey();
        // If no non-deleted database record exists, the database update is skipped silently, yet
        // the returned candidate is still marked immutable.
        this.promoteCredentialToImmutableInDB(accessKey);
        logger.debug("Finish promotion User S3 Key for user {} of tenant {} with {}.",
                username, tenantId, accessKey);
        return candidate;
    }

    @Override
    public UserKeyInfo getUserKeyInfo(String accessKey) {
        // Unregistered or deleted keys fail as bad credentials before the platform is queried.
        UserKeyInfo userKeyInfo = keyInfoRepository.findByIdAndDeletedFalse(accessKey).orElseThrow(
                () -> S3CredentialServiceHelper.getBadCredentialsException(accessKey, "NOT_REGISTERED_S3_ACCESS_KEY"));
        S3Credential cred = platformBeanFactory.getPlatformBean(AdminClient.class).getUserS3Credential(accessKey);
        // Only an explicit FALSE counts as inactive; a null active flag lets the key through.
        if (Boolean.FALSE.equals(cred.isActive())) {
            throw S3CredentialServiceHelper.getBadCredentialsException(accessKey, "INACTIVE_S3_ACCESS_KEY");
        }
        // The secret comes from the platform; the stored record supplies the rest of the returned
        // info.
        userKeyInfo.setSecretKey(cred.getSecretKey());
        return userKeyInfo;
    }

    protected void promoteCredentialToImmutableInDB(String accessKey) {
        userKeyInfoRepository.findByIdAndDeletedFalse(accessKey).ifPresent(keyInfo -> {
            keyInfo.setImmutable(true);
            keyInfo.withLastUpdate(new Date());
           userKeyInfoRepository.save(keyInfo);
           logger.debug("User S3 key {} is promoted to be immutable in database.", accessKey);
        });
    }

    protected List<S3Credential> initUserIfNotExisting(String tenantId, String userName) {
        Tenant tenant = Tenant.fromId(tenantId);
        TenantUser tenantUser = TenantUser.fromTenantAndName(tenant, userName);
        // The user is created only if missing, but a new key is created on every call; the result
        // holds exactly one credential in an immutable list.
        if (!platformService.hasUser(tenantUser)) {
            platformService.createUser(tenantUser);
        }
        // create key
        List<S3Credential> s3Credentials =
                Collections.singletonList(platformService.createUserS3Credential(tenantUser));
        return s3Credentials;
    }

}
