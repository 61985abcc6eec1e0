/*
 * Spring Data JPA repository for bucket CORS rules; its two derived methods list and delete the
 * rules whose bucket path equals the given path.
 */
package com.vmware.voss.data.repository;

import com.vmware.voss.data.model.BucketCorsRule;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface BucketCorsRuleRepository extends JpaRepository<BucketCorsRule, String> {

    List<BucketCorsRule> findByBucketPath(String path);

    @Transactional
    void deleteByBucketPath(String path);
}
