/*
 * Spring Data JPA repository for region endpoint records keyed by a String id, looked up by
 * endpoint or by region.
 */
package com.vmware.voss.data.repository;

import com.vmware.voss.data.model.RegionEndpointInfo;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface RegionEndpointInfoRepository extends JpaRepository<RegionEndpointInfo, String>,
        JpaSpecificationExecutor<RegionEndpointInfo> {

    /**
     * Empty when no row matches; several matches raise an exception.
     */
    Optional<RegionEndpointInfo> findByEndpoint(String endpoint);

    Optional<RegionEndpointInfo> findByRegion(String region);
}
