/*
 * Spring Data JPA repository for folder records keyed by a String id, with derived lookups by
 * parent or path and native updates that change the virtual flag or adjust a stored count in
 * place. The native updates flush pending changes first and clear the persistence context
 * afterwards, so FolderInfo entities loaded earlier must be re-read.
 */
package com.vmware.voss.data.repository;

import com.vmware.voss.data.model.FolderInfo;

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
public interface FolderInfoRepository extends JpaRepository<FolderInfo, String>, JpaSpecificationExecutor<FolderInfo> {

    List<FolderInfo> findAllByParent(String parent);

    Optional<FolderInfo> findByPath(String path);

    @Transactional(isolation = Isolation.READ_COMMITTED)
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query(value = "UPDATE folder_info SET virtual = :virtual WHERE path = :path", nativeQuery = true)
    void updateVirtualByPath(@Param("path") String path, @Param("virtual") boolean virtual);

    /**
     * Adds in SQL without COALESCE, so 5 plus 3 gives 8 but a NULL count stays NULL.
     */
    @Transactional(isolation = Isolation.READ_COMMITTED)
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query(value = "UPDATE folder_info SET count = count + :count WHERE path = :path", nativeQuery = true)
    void incrementCount(@Param("path") String path, @Param("count") long count);

    /**
     * Same NULL handling as incrementCount; 8 minus 3 gives 5.
     */
    @Transactional(isolation = Isolation.READ_COMMITTED)
    @Modifying(flushAutomatically = true, clearAutomatically = true)
    @Query(value = "UPDATE folder_info SET count = count - :count WHERE path = :path", nativeQuery = true)
    void decrementCount(@Param("path") String path, @Param("count") long count);

}
