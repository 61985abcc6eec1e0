package com.vmware.voss.data.repository;

import com.vmware.voss.data.model.UserKeyInfo;
import com.vmware.voss.model.S3Credential;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

/**
 * The id is the access key. Keys are never removed here; callers mark them deleted instead, so the
 * lookups below skip deleted keys.
 */
@Repository
public interface UserKeyInfoRepository extends JpaRepository<UserKeyInfo, String> {

    Optional<UserKeyInfo> findByIdAndDeletedFalse(String id);

    boolean existsByIdAndDeletedFalse(String id);

    /**
     * A null type is compared with IS NULL, so it does not match every type.
     */
    List<UserKeyInfo> findByOwnerAndStorageTenantIdAndTypeAndDeletedFalse(String owner, String storageTenantId,
                                                                         S3Credential.S3CredentialType type);

    List<UserKeyInfo> findByOwnerAndStorageTenantIdAndTypeAndImmutableTrueAndDeletedFalse(String owner,
                                                                                         String storageTenantId,
                                                                                         S3Credential.S3CredentialType type);

    List<UserKeyInfo> findByOwnerAndStorageTenantIdAndTypeAndPlatformAndImmutableTrueAndDeletedFalse(String owner,
                                                                                                    String storageTenantId,
                                                                                                    S3Credential.S3CredentialType type,
                                                                                                    String platform);

    List<UserKeyInfo> findByStorageTenantIdAndStorageUserIdAndTypeAndPlatformAndImmutableTrueAndDeletedFalse(
            String storageTenantId, String storageUserId, S3Credential.S3CredentialType type, String platform);

    List<UserKeyInfo> findByStorageTenantIdAndPlatformAndTypeAndDeletedFalse(String storageTenantId, String platform,
                                                                             S3Credential.S3CredentialType type);

    List<UserKeyInfo> findByOwnerAndStorageTenantIdAndPlatformAndDeletedFalse(String owner, String storageTenantId,
                                                                              String platform);

    /**
     * Live keys of the owner that belong to a storage user other than the owner's default one,
     * i.e. keys held for customized user mappings. Keys without a storage user id are taken as the
     * default user's and are not returned.
     */
    @Query("SELECT k FROM UserKeyInfo k WHERE k.owner = ?1 AND k.storageTenantId = ?2 "
            + "AND k.storageUserId <> ?3 AND k.platform = ?4 AND k.deleted = false")
    List<UserKeyInfo> findByCustomizedUserMapping(String owner, String storageTenantId, String defaultStorageUserId,
                                                  String platform);
}
