/*
 * Spring Data JPA repository for shared bucket records keyed by a String id, listed and removed
 * per user id.
 */
package com.vmware.voss.data.repository;

import com.vmware.voss.data.model.SharedBucketInfo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface SharedBucketInfoRepository extends JpaRepository<SharedBucketInfo, String> {

    List<SharedBucketInfo> findAllByUserId(String userId);

    void deleteByUserId(String userId);
}
