/*
 * Spring Data JPA repository for ClusterProtectionInfo entities keyed by a String id, with
 * specification queries and derived lookups by cluster id and by access key.
 */
package com.vmware.voss.k8s.data.repository;

import com.vmware.voss.data.model.ClusterProtectionInfo;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface ClusterProtectionInfoRepository extends JpaRepository<ClusterProtectionInfo, String>,
      JpaSpecificationExecutor<ClusterProtectionInfo> {

   /**
    * Returns an empty Optional when no entity has this cluster id.
    */
   Optional<ClusterProtectionInfo> findByClusterId(String clusterId);

   Optional<ClusterProtectionInfo> findByAccessKey(String accessKey);
}
