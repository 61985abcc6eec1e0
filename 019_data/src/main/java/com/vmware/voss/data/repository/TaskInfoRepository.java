/*
 * Spring Data JPA repository for task records keyed by a String id, with status-filtered finders
 * and two native compare-and-update statements that change a task only when a stored value still
 * matches what the caller last read.
 */
package com.vmware.voss.data.repository;

import com.vmware.voss.data.model.TaskInfo;
import com.vmware.voss.model.Task;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface TaskInfoRepository extends JpaRepository<TaskInfo, String>, JpaSpecificationExecutor<TaskInfo> {

    /**
     * The In keyword matches any status in the given list.
     */
    List<TaskInfo> findAllByStatusIn(List<Task.TaskStatus> status);
    List<TaskInfo> findAllByResourceKeyAndTenantId(String resourceKey, String tenantId);
    List<TaskInfo> findAllByResourceTypeAndStatusIn(String resourceType, List<Task.TaskStatus> status);
    List<TaskInfo> findAllByResourceTypeAndTenantIdAndStatusIn(String resourceType, String tenandId, List<Task.TaskStatus> status);

    /**
     * Compares status with the literal text RUNNING and NOT_STARTED, so it relies on the status
     * column holding those names as strings.
     */
    @Query(value = "SELECT * FROM task_info WHERE tenant_id = :tenantId AND resource_key = :resourceKey " +
            "AND resource_type = :resourceType AND (status = 'RUNNING' OR status = 'NOT_STARTED')", nativeQuery = true)
    List<TaskInfo> summarizeForSyncingTask(@Param("tenantId") String tenantId,
                                           @Param("resourceKey") String resourceKey,
                                           @Param("resourceType") String resouceType);

    /**
     * Returns the number of rows changed: 1 when the task still had oldStatus, e.g. RUNNING, and 0
     * when another writer changed it first or the id is absent. The clear after the update
     * detaches previously loaded TaskInfo entities.
     */
    @Transactional(isolation = Isolation.READ_COMMITTED)
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query(value = "UPDATE task_info SET status = :newStatus, end_date = :endDate " +
            "WHERE status = :oldStatus and id = :id",
            nativeQuery = true)
    int compareAndUpdateStatus(@Param("id") String id, @Param("newStatus") String newStatus,
                                           @Param("oldStatus") String oldStatus, @Param("endDate") Date endDate);

    /**
     * Uses end_date as the match token; when it is NULL the SQL equality is never true, so the
     * update returns 0.
     */
    @Transactional(isolation = Isolation.READ_COMMITTED)
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query(value = "UPDATE task_info SET metadata = :newMetadata, end_date = :newEndDate " +
            "WHERE end_date = :oldEndDate and id = :id",
            nativeQuery = true)
    int compareAndUpdateMetadata(@Param("id") String id, @Param("newMetadata") String newMetadata,
                                 @Param("newEndDate") Date newEndDate, @Param("oldEndDate") Date oldEndDate);
}
