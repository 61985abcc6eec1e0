/*
 * Spring Data JPA repository for multipart upload records keyed by a String id, listed or removed
 * by bucket path or looked up by their own path.
 */
package com.vmware.voss.data.repository;

import com.vmware.voss.data.model.MultiUploadInfo;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface MultiUploadInfoRepository extends JpaRepository<MultiUploadInfo, String>,
        JpaSpecificationExecutor<MultiUploadInfo> {

    List<MultiUploadInfo> findAllByBucketPath(String bucketPath);

    Optional<MultiUploadInfo> findByPath(String path);

    /**
     * Matched against the bucketPath property whatever the parameter is called; every upload of
     * that bucket is removed.
     */
    @Transactional
    void deleteByBucketPath(String bucketName);

    @Transactional
    void deleteByPath(String path);

    @Override
    void deleteById(String path);

}
