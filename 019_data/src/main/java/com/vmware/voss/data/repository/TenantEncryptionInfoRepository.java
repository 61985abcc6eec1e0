package com.vmware.voss.data.repository;

import com.vmware.voss.data.model.TenantEncryptionInfo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TenantEncryptionInfoRepository extends JpaRepository<TenantEncryptionInfo, String> {

    /**
     * The tenant id is the key. The result is null, not an exception, when the tenant has no row.
     */
    TenantEncryptionInfo findByTenantId(String tenantId);
}
