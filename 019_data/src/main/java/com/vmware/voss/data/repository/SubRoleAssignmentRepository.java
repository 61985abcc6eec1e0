/*
 * Spring Data JPA repository for sub-role assignments keyed by a String id, looked up and removed
 * by user id.
 */
package com.vmware.voss.data.repository;

import com.vmware.voss.data.model.SubRoleAssignment;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface SubRoleAssignmentRepository extends JpaRepository<SubRoleAssignment, String>,
        JpaSpecificationExecutor<SubRoleAssignment> {

    /**
     * Returns at most one assignment; several rows for a user raise an exception.
     */
    Optional<SubRoleAssignment> findByUserId(String userId);

    @Transactional
    void deleteAllByUserId(String userId);
}
