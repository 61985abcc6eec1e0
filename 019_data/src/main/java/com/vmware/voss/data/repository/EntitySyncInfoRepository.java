/*
 * Spring Data JPA repository for per-entity sync records keyed by a Long id, found by job name and
 * platform, optionally narrowed to one entity id.
 */
package com.vmware.voss.data.repository;

import com.vmware.voss.data.model.EntitySyncInfo;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface EntitySyncInfoRepository extends JpaRepository<EntitySyncInfo, Long>,
        JpaSpecificationExecutor<EntitySyncInfo> {

    /**
     * A second matching row raises an exception instead of returning one.
     */
    Optional<EntitySyncInfo> findOneByEntityIdAndJobNameAndPlatform(String entityId, String jobName, String platform);

    List<EntitySyncInfo> findByJobNameAndPlatform(String jobName, String platform);
}
