/*
 * Spring Data JPA repository for ExternalClusterInfo entities keyed by a String id, with
 * specification queries and a derived lookup of a tenant's entries.
 */
package com.vmware.voss.k8s.data.repository;

import com.vmware.voss.data.model.ExternalClusterInfo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface ExternalClusterInfoRepository extends JpaRepository<ExternalClusterInfo, String>,
      JpaSpecificationExecutor<ExternalClusterInfo> {

   /**
    * Gives an empty list, not null, when the tenant has none.
    */
   List<ExternalClusterInfo> findByTenantId(String tenantId);
}
