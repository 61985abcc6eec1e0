/*
 * Contract for managing a user's S3 credentials within a tenant. It covers paged listing by type,
 * creating, fetching, activating, deactivating, rotating and removing credentials, and promoting a
 * candidate credential. deactivateAllCredential takes a list of credentials to leave alone, and
 * rotateCredential and getOrCreateCredential each take a boolean flag.
 */
package com.vmware.voss.service;

import com.vmware.voss.data.model.UserKeyInfo;
import com.vmware.voss.model.CredentialRequest;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.S3Credential;

import java.util.List;

public interface CredentialService {

    Page<S3Credential> getCredentials(String userId, String tenantId, S3Credential.S3CredentialType type,Long offset, Long limit);

    S3Credential createCredential(String userId, String tenantId, CredentialRequest request);

    S3Credential promoteCandidateCredential(String userId, String tenantId);

    S3Credential getCredential(String userId, String tenantId, String key);

    S3Credential getOrCreateCredential(String userId, String tenantId, boolean create);

    S3Credential activateCredential(String userId, String tenantId, String key);

    S3Credential deactivateCredential(String userId, String tenantId, String key);

    void deactivateAllCredential(String userId, String tenantId, List<S3Credential> ignore);

    void removeCredential(String userId, String tenantId, String key);

    S3Credential rotateCredential(String userId, String tenantId, String key, boolean isCandidate);

    List<S3Credential> refreshS3CredentialsByType(String userId, String tenantId, S3Credential.S3CredentialType type);

    S3Credential getImmutableCredential(String userId, String tenantId, String id, String tenantAlias);

    /**
     * Returns the stored key record for an access key. This is the same record type whose last
     * access date S3AccessKeyJob updates.
     */
    UserKeyInfo getUserKeyInfo(String accessKey);
}
