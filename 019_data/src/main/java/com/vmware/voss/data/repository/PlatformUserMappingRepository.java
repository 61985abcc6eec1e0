/*
 * Spring Data JPA repository linking users to their identities on external platforms, keyed by an
 * Integer id. Finders combine tenant, platform, user id, user name, platform user id, canonical id
 * and the default-mapping flag, and the hand-written JPQL queries pick a single primary mapping.
 */
package com.vmware.voss.data.repository;

import com.vmware.voss.data.model.PlatformUserMapping;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface PlatformUserMappingRepository extends JpaRepository<PlatformUserMapping, Integer> {

    List<PlatformUserMapping> findByPlatform(String azuread);

    List<PlatformUserMapping> findAllByTenantId(String tenantId);

    List<PlatformUserMapping> findAllByTenantIdAndPlatform(String tenantId, String platform);

    List<PlatformUserMapping> findAllByTenantIdAndPlatformAndDefaultMapping(String tenantId, String platform,
                                                                            boolean defaultMapping);

    /**
     * findFirst methods with a plain entity return type give null when nothing matches.
     */
    PlatformUserMapping findFirstByUserId(String userId);

    List<PlatformUserMapping> findByPlatformCanonicalId(String platformCanonicalId);

    List<PlatformUserMapping> findByUserIdAndPlatform(String userId, String platform);

    List<PlatformUserMapping> findByUserIdAndTenantIdAndPlatform(String userId, String tenantId, String platform);

    List<PlatformUserMapping> findByUserNameAndTenantIdAndPlatform(String userName, String tenantId, String platform);

    /**
     * The second argument is matched against platformUserId and the third against
     * platformCanonicalId, whatever the parameters are called.
     */
    Optional<PlatformUserMapping> findByTenantIdAndAndPlatformUserIdAndPlatformCanonicalId(String tenantId, String userName, String platfromCanonicalId);

    Optional<PlatformUserMapping> findByTenantIdAndUserIdAndAndPlatformUserIdAndPlatformCanonicalId(String tenantId,
                                                                                                    String userId,
                                                                                                    String platformUserId,
                                                                                                    String canonicalId);

    /**
     * A mapping counts as primary here when its platformUserId differs from its userId; a NULL
     * platformUserId makes the comparison unknown, so that row is skipped. Two matches raise an
     * exception.
     */
    @Query("SELECT u FROM PlatformUserMapping u WHERE u.userId= ?1 AND u.platform = ?2 AND u.platformUserId != u.userId")
    Optional<PlatformUserMapping> findPrimaryByUserIdAndPlatform(String userName, String platform);

    /**
     * Narrows the primary rule to one tenant and also requires the default mapping flag.
     */
    @Query("SELECT u FROM PlatformUserMapping u WHERE u.tenantId= ?1 AND u.userId= ?2 AND u.platform = ?3 AND u.platformUserId != u.userId AND u.defaultMapping = true")
    Optional<PlatformUserMapping> findPrimaryByTenantIdAndUserIdAndPlatform(String tenantId, String userId, String platform);

    /**
     * Unlike the other primary queries, this ignores platformUserId and relies on the default
     * mapping flag alone.
     */
    @Query("SELECT u FROM PlatformUserMapping u WHERE u.userId= ?1 AND u.platform = ?2 AND u.defaultMapping = true")
    Optional<PlatformUserMapping> findPrimaryByUserIdAndPlatformForOsis(String userName, String platform);

    /**
     * Same rule as the tenant and user id variant, with the user name as the key.
     */
    @Query("SELECT u FROM PlatformUserMapping u WHERE u.userName= ?1 AND u.tenantId= ?2 AND u.platform = ?3 AND u.platformUserId != u.userId AND u.defaultMapping = true")
    Optional<PlatformUserMapping> findPrimaryByUserNameAndTenantIdAndPlatform(String userName, String tenantId, String platform);

    Optional<PlatformUserMapping> findByTenantIdAndPlatformCanonicalId(String tenantId, String canonicalUserName);

    /**
     * The second argument is compared with platformUserId here, and with userName in the next
     * method.
     */
    PlatformUserMapping findFirstByTenantIdAndPlatformUserId(String tenantId, String onPremUserName);

    PlatformUserMapping findFirstByTenantIdAndUserName(String tenantId, String onPremUserName);

    PlatformUserMapping findFirstByPlatformAndTenantIdAndUserName(String platform, String tenantId, String userName);

    PlatformUserMapping findFirstByPlatformAndTenantIdAndUserNameAndDefaultMapping(String platform, String tenantId, String userName, boolean defaultMapping);

    PlatformUserMapping findFirstByPlatformAndTenantIdAndUserNameAndPlatformUserId(String platform, String tenantId, String userName, String platformUserId);

    PlatformUserMapping findFirstByPlatformAndUserName(String platform, String userName);

    /**
     * Substring match on userName within one platform.
     */
    List<PlatformUserMapping> findAllByPlatformAndUserNameContaining(String platform, String userName);

    List<PlatformUserMapping> findByPlatformUserIdAndTenantIdAndPlatform(String platformUserId, String tenantId, String platform);
}
