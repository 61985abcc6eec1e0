package com.vmware.voss.data.repository;

import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.model.Tenant;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;

@Repository
public interface TenantInfoRepository extends JpaRepository<TenantInfo, String>, JpaSpecificationExecutor<TenantInfo> {

    /**
     * Empty when the tenant is unknown or marked deleted.
     */
    Optional<TenantInfo> findOneByIdAndDeletedFalse(String id);

    /**
     * Tenant names are expected to be unique among live tenants. Two live tenants with the same
     * name make this lookup throw.
     */
    Optional<TenantInfo> findOneByNameAndDeletedFalse(String name);

    List<TenantInfo> findByDeletedFalse();

    List<TenantInfo> findByDeletedFalseAndEnabledTrue();

    List<TenantInfo> findByIdInAndDeletedFalse(Collection<String> ids);

    List<TenantInfo> findByPurgeStateAndDeletedFalse(Tenant.PurgeState purgeState);
}
