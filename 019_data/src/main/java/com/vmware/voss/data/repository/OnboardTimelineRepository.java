/*
 * Spring Data JPA repository for onboarding timeline records keyed by a Long id; every finder
 * returns only rows whose active flag is true.
 */
package com.vmware.voss.data.repository;

import com.vmware.voss.PlatformType;
import com.vmware.voss.data.model.OnboardTimeline;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface OnboardTimelineRepository extends JpaRepository<OnboardTimeline, Long>,
        JpaSpecificationExecutor<OnboardTimeline> {

    /**
     * More than one active timeline for the same tenant and platform raises an exception.
     */
    Optional<OnboardTimeline> findOneByTenantIdAndPlatformAndActiveTrue(String tenantId, PlatformType platform);

    List<OnboardTimeline> findByPlatformAndActiveTrue(PlatformType platform);

    List<OnboardTimeline> findByAccountIdAndPlatformAndActiveTrue(String accountId, PlatformType platform);
}
