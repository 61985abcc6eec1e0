/*
 * Spring Data JPA repository for object records keyed by a String id, used to list, stream, count,
 * size and bulk-delete the objects of a bucket. Rows whose version_deleted is NULL or false count
 * as live in the size and count queries, while the listing and stream queries return every row of
 * the bucket.
 */
package com.vmware.voss.data.repository;

import com.vmware.voss.data.model.ObjectInfo;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface ObjectInfoRepository extends JpaRepository<ObjectInfo, String>, JpaSpecificationExecutor<ObjectInfo> {

    List<ObjectInfo> findAllByBucketPath(String bucketName);

    /**
     * SUM over no live rows yields NULL, so callers receive null rather than zero for an empty
     * bucket.
     */
    @Query(value = "SELECT SUM(size) AS bytes FROM object_info " +
            "WHERE bucket_path = :bucketPath AND (version_deleted IS NULL OR version_deleted = false)", nativeQuery = true)
    BigDecimal sumSizeOfObjectBytesInBucket(@Param("bucketPath") String bucketPath);

    Optional<ObjectInfo> findByPath(String path);

    /**
     * A returned Stream holds an open result set: read it inside a transaction and close it after
     * use.
     */
    @Query(value = "SELECT * FROM object_info WHERE bucket_path = :bucketPath", nativeQuery = true)
    Stream<ObjectInfo> findAllInBucket(@Param("bucketPath") String bucketPath);

    /**
     * One native DELETE that skips loading entities, unlike the derived
     * deleteByTenantIdAndStorageUserId below; the context is cleared afterwards.
     */
    @Transactional(isolation = Isolation.READ_COMMITTED)
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query(value = "DELETE FROM object_info WHERE bucket_path = :bucketPath", nativeQuery = true)
    void deleteByBucketPath(@Param("bucketPath") String bucketPath);

    boolean existsByPath(String path);

    @Query(value = "SELECT COUNT(*) FROM object_info " +
            "WHERE bucket_path = :bucketPath AND (version_deleted IS NULL OR version_deleted = false)", nativeQuery = true)
    long getObjectCount(@Param("bucketPath") String bucketPath);

    @Transactional(isolation = Isolation.READ_COMMITTED)
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query(value = "DELETE FROM object_info WHERE tenant_id = :tenantId AND owner_id = :ownerId", nativeQuery = true)
    void deleteByTenantIdAndOwnerId(@Param("tenantId") String tenantId, @Param("ownerId") String ownerId);

    @Transactional
    void deleteByTenantIdAndStorageUserId(String tenantId, String storageUserId);

    /**
     * Passes the SQL text as a bound string to the database function count_estimate and returns
     * its result as a long.
     */
    @Query(value = "SELECT count_estimate(:sql)", nativeQuery = true)
    long getCountEstimation(@Param("sql") String sql);

}
