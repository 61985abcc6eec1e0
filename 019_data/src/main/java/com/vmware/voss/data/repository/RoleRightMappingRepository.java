/*
 * Spring Data JPA repository for role-to-right mappings keyed by a Long id, read and removed per
 * TenantUser.Role.
 */
package com.vmware.voss.data.repository;

import com.vmware.voss.data.model.RoleRightMapping;
import com.vmware.voss.model.TenantUser;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface RoleRightMappingRepository extends JpaRepository<RoleRightMapping, Long>,
        JpaSpecificationExecutor<RoleRightMapping> {

    List<RoleRightMapping> findByRoleName(TenantUser.Role role);

    /**
     * Derived delete: loads every mapping of the role and removes each one inside this
     * transaction.
     */
    @Transactional
    void deleteAllByRoleName(TenantUser.Role role);
}
