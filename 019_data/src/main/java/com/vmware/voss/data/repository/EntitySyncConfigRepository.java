/*
 * Spring Data JPA repository for sync configurations keyed by a Long id, looked up by job name and
 * platform.
 */
package com.vmware.voss.data.repository;

import com.vmware.voss.data.model.EntitySyncConfig;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface EntitySyncConfigRepository extends JpaRepository<EntitySyncConfig, Long>,
        JpaSpecificationExecutor<EntitySyncConfig> {

    /**
     * Empty when nothing matches; more than one match raises an incorrect-result-size exception.
     */
    Optional<EntitySyncConfig> findOneByJobNameAndPlatform(String jobName, String platform);
}
