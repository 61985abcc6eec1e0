/*
 * Spring Data JPA repository for system configuration entries keyed by a String id, read and
 * removed by key.
 */
package com.vmware.voss.data.repository;

import com.vmware.voss.data.model.SystemConfig;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface SystemConfigRepository extends JpaRepository<SystemConfig, String> {

    /**
     * Empty when the key is absent.
     */
    Optional<SystemConfig> findByKey(String key);

    @Transactional
    void deleteByKey(String key);
}
