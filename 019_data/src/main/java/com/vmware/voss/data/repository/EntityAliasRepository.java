/*
 * Spring Data JPA repository for entity aliases keyed by a String id, with finders and deletes
 * derived from method names that combine the alias type with exact, prefix or substring matches on
 * the id.
 */
package com.vmware.voss.data.repository;

import com.vmware.voss.data.model.EntityAliasInfo;
import com.vmware.voss.model.AliasType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface EntityAliasRepository extends JpaRepository<EntityAliasInfo, String>,
        JpaSpecificationExecutor<EntityAliasInfo> {
    /**
     * The AliasType argument is matched against the type property whatever the parameter is
     * called.
     */
    List<EntityAliasInfo> findByAliasAndTypeAndIdContaining(String key, AliasType resourcePools, String entityId);

    List<EntityAliasInfo> findByType(AliasType clusters);

    List<EntityAliasInfo> findByIdStartingWithAndType(String storageId, AliasType clusters);

    List<EntityAliasInfo> findByIdContainingAndType(String storageId, AliasType tenants);

    List<EntityAliasInfo> findByTypeAndIdContaining(AliasType clusters, String storageId);

    /**
     * Substring match: every alias whose id contains the given text is removed, not only an exact
     * id.
     */
    @Transactional
    void deleteByIdContaining(String generateEntityAliasKey);

    @Override
    @Transactional
    void deleteById(String id);

    @Transactional
    void deleteByIdAndType(String id, AliasType type);
}
