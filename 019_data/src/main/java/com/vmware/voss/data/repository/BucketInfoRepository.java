/*
 * Spring Data JPA repository for bucket records keyed by a String id. It mixes finders derived
 * from method names, native SQL aggregates over the bucket_info table and native single-row
 * updates keyed by path. The aggregate queries return untyped Object[] rows, so callers must read
 * columns by position. Each native update flushes pending changes first and clears the persistence
 * context afterwards, so any BucketInfo loaded earlier in that context is detached and must be
 * re-read to see the new value.
 */
package com.vmware.voss.data.repository;

import com.vmware.voss.data.model.BucketInfo;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface BucketInfoRepository extends JpaRepository<BucketInfo, String>, JpaSpecificationExecutor<BucketInfo> {

    /**
     * One row per tenant, with columns in the order tenant_id, object total, bucket count, byte
     * total; tenants with no bucket rows do not appear.
     */
    @Query(value = "SELECT tenant_id, SUM(object_count) AS objects, COUNT(name) AS buckets, " +
            "SUM(used_bytes) AS bytes FROM bucket_info GROUP BY tenant_id", nativeQuery = true)
    List<Object[]> summarizeByTenantId();

    /**
     * Same column layout as the per-tenant summary, but keyed by owner and limited to one tenant
     * and the listed owners; owners without buckets produce no row.
     */
    @Query(value = "SELECT owner, " +
            "SUM(object_count) AS objects, COUNT(name) AS buckets, SUM(used_bytes) AS bytes " +
            "FROM bucket_info WHERE owner in :users AND tenant_id = :tenantId GROUP BY owner ", nativeQuery = true)
    List<Object[]> summarizeByTenantUser(@Param("tenantId") String tenantId, @Param("users") List<String> users);

    @Query(value = "SELECT owner, " +
            "SUM(object_count) AS objects, COUNT(name) AS buckets, SUM(used_bytes) AS bytes " +
            "FROM bucket_info WHERE tenant_id = :tenantId GROUP BY owner ", nativeQuery = true)
    List<Object[]> summarizeByAllTenantUsers(@Param("tenantId") String tenantId);

    /**
     * Without GROUP BY this yields a single row even when nothing matches, with the two sums NULL
     * and the bucket count 0.
     */
    @Query(value = "SELECT SUM(object_count) AS objects, COUNT(name) AS buckets, " +
            "SUM(used_bytes) AS bytes FROM bucket_info WHERE tenant_id = :storageTenantId", nativeQuery = true)
    List<Object[]> summarizeForTenant(@Param("storageTenantId") String storageTenantId);

    @Query(value = "SELECT SUM(object_count) AS objects, COUNT(name) AS buckets, " +
            "SUM(used_bytes) AS bytes FROM bucket_info WHERE tenant_id = :storageTenantId AND owner = :username", nativeQuery = true)
    List<Object[]> summarizeForTenantUserInTenant(@Param("username") String username,
                                                  @Param("storageTenantId") String storageTenantId);

    /**
     * Returns whole entities for every bucket flagged to_sync, the flag set by updateBucketToSync.
     */
    @Query(value = "SELECT * FROM bucket_info WHERE to_sync = true", nativeQuery = true)
    List<BucketInfo> summarizeForToSync();

    Optional<BucketInfo> findByPath(String path);

    /**
     * Containing is a substring match, so the path argument is wrapped as %path% in a LIKE.
     */
    List<BucketInfo> findAllByTenantIdAndPathContaining(String tenantId, String path);

    List<BucketInfo> findAllByPathContainingAndToExpireTrue(String path);

    List<BucketInfo> findAllByPathContainingAndToAbortTrue(String path);

    boolean existsByPath(String path);

    boolean existsByName(String name);

    /**
     * Derived deletes load the matching entities and remove them one by one, which needs the
     * transaction declared here.
     */
    @Transactional
    void deleteByPath(String path);

    @Transactional
    void deleteByName(String name);

    @Transactional
    void deleteByTenantIdAndOwnerId(String tenantId, String ownerId);

    @Transactional
    void deleteByTenantIdAndStorageUserId(String tenantId, String storageUserId);

    /**
     * Increments in the database in one statement rather than by read-modify-write on the entity;
     * COALESCE turns a NULL count into 1, and 5 becomes 6.
     */
    @Transactional(isolation = Isolation.READ_COMMITTED)
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query(value = "UPDATE bucket_info SET uploads = COALESCE(uploads, 0) + 1 WHERE path = :path", nativeQuery = true)
    void incrementUpload(@Param("path") String path);

    /**
     * Mirror of incrementUpload: a NULL count becomes -1 and 1 becomes 0.
     */
    @Transactional(isolation = Isolation.READ_COMMITTED)
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query(value = "UPDATE bucket_info SET uploads = COALESCE(uploads, 0) - 1 WHERE path = :path", nativeQuery = true)
    void decrementUpload(@Param("path") String path);

    @Transactional(isolation = Isolation.READ_COMMITTED)
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query(value = "UPDATE bucket_info SET bucket_type = :bucketType WHERE path = :path", nativeQuery = true)
    void updateBucketType(@Param("path") String path, @Param("bucketType") String bucketType);

    @Transactional(isolation = Isolation.READ_COMMITTED)
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query(value = "UPDATE bucket_info SET to_expire = :toExpire WHERE path = :path", nativeQuery = true)
    void updateBucketToExpire(@Param("path") String path, @Param("toExpire") boolean toExpire);
    
    @Transactional(isolation = Isolation.READ_COMMITTED)
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query(value = "UPDATE bucket_info SET to_sync = :toSync WHERE path = :path", nativeQuery = true)
    void updateBucketToSync(@Param("path") String path, @Param("toSync") boolean toSync);

}
