/*
 * Resolves a user to a platform user mapping by user id, by tenant and user name, or by canonical
 * id, and caches the UserMapping it builds. A lookup first reads the mapping repository. On a
 * miss, the injected listeners are asked to sync mappings and the repository is read again.
 * toUserMapping turns the stored mapping into the returned model and adds the tenant's alias id. A
 * lookup that finds nothing returns null.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.data.model.PlatformUserMapping;
import com.vmware.voss.data.repository.PlatformUserMappingRepository;
import com.vmware.voss.data.repository.impl.PlatformUserMappingRepositoryHelper;
import com.vmware.voss.error.InvalidArgumentException;
import com.vmware.voss.model.internal.UserMapping;
import com.vmware.voss.service.TenantAliasService;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

/**
 * All four cached lookups share userIdMappingCache, keyed by Objects.hash over some of their
 * arguments or by a list of the method name and arguments, so clearing that cache drops every
 * entry. With sync = true, concurrent misses on one
 * key compute the value only once.
 */
@Service
public class CacheableUserExchangeService {

    /**
     * Holds every UserMappingEventListener bean. On a repository miss each one is asked, in list
     * order, to sync mappings before the lookup is retried.
     */
    @Autowired
    private List<UserMappingEventListener> listeners;

    @Autowired
    private PlatformUserMappingRepository mappingRepository;

    @Autowired
    private TenantAliasService aliasService;

    @Autowired
    private PlatformUserMappingRepositoryHelper helper;


    /**
     * A non-blank userId takes precedence even when a user name is also given. Otherwise tenantId
     * and userName must both be non-blank, or InvalidArgumentException is thrown. The key leaves
     * out hasUserExchange, so a later call that differs only in that flag gets the first call's
     * cached result.
     */
    @Cacheable(cacheNames = "userIdMappingCache", key = "{#root.methodName,#p0,#p1,#p2,#p3}", sync = true)
    public UserMapping getMappingByUserInfo(String tenantId, String userId, String platformName, String userName, boolean hasUserExchange) {
        Optional<PlatformUserMapping> opMapping;
        if (StringUtils.isNotBlank(userId)) {
            opMapping = getOptionalByUserId(tenantId, userId, platformName, userName, hasUserExchange);
        } else if (StringUtils.isNotBlank(tenantId) && StringUtils.isNotBlank(userName)) {
            opMapping = getOptionalByUserName(tenantId, userId, platformName, userName);
        } else {
            throw new InvalidArgumentException("Can not mapping user by invalid args. " +
                    "tenant id: {0} user id: {1} platform: {2} user name: {3}", new Object[]{tenantId, userId, platformName, userName});
        }
        return opMapping.map(m -> toUserMapping(m, platformName)).orElse(null);
    }


    /**
     * Reads only the tenant-scoped primary mapping, with no listener sync, and returns null on a
     * miss.
     */
    @Cacheable(cacheNames = "userIdMappingCache", key = "T(java.util.Objects).hash(#p0,#p1,#p2)", sync = true)
    protected UserMapping getUserMappingByUserIdFromDB(String tenantId, String userId, String platformName) {
        Optional<PlatformUserMapping> opMapping = mappingRepository.findPrimaryByTenantIdAndUserIdAndPlatform(tenantId,
                userId, platformName);
        return opMapping.map(mapping -> toUserMapping(mapping, platformName)).orElse(null);
    }

    @Cacheable(cacheNames = "userIdMappingCache", key = "{#root.methodName,#p0,#p1,#p2}", sync = true)
    public UserMapping getMappingByCanonicalIdBasedOnTenant(String tenantId, String canonicalId, String platformName) {
        Optional<PlatformUserMapping> opMapping = mappingRepository.findByTenantIdAndPlatformCanonicalId(tenantId, canonicalId);
        // A null tenant skips the sync, so the first read alone decides the result.
        if (!opMapping.isPresent() && tenantId != null) {
            //sync with local tenant
            listeners.forEach(
                    listener -> listener.syncUserMappingsByCanonicalId(tenantId, canonicalId, platformName));
            opMapping = mappingRepository.findByTenantIdAndPlatformCanonicalId(tenantId, canonicalId);
        }
        return opMapping.map(m -> toUserMapping(m, platformName)).orElse(null);
    }

    /**
     * The key hashes only canonicalId and platformName, so tenantId does not separate cache
     * entries.
     */
    @Cacheable(cacheNames = "userIdMappingCache", key = "T(java.util.Objects).hash(#p0,#p1)", sync = true)
    public UserMapping getMappingByCanonicalId(String canonicalId, String platformName, String tenantId) {
        PlatformUserMapping mapping = helper.getPlatformUserMappingWithCanonicalId(canonicalId, tenantId);

        return mapping == null ? null : toUserMapping(mapping, platformName);
    }

    /**
     * Null maps to null. Otherwise the alias id is fetched from aliasService on each call, and
     * platformName comes from the caller, not from the stored mapping.
     */
    public UserMapping toUserMapping(PlatformUserMapping mapping, String platformName) {
        if (mapping == null) {
            return null;
        }

        return new UserMapping(mapping.getTenantId(), mapping.getUserName(), mapping.getUserId(),
                platformName, aliasService.getTenantAliasId(mapping.getTenantId()), mapping.getPlatformUserId(),
                mapping.getPlatformCanonicalId(), mapping.isDefaultMapping());
    }


    private Optional<PlatformUserMapping> getOptionalByUserId(String tenantId, String userId, String platformName, String userName, boolean hasUserExchange) {
        Optional<PlatformUserMapping> opMapping;
        // platformName must be non-null here. For names that start with the OSIS type name, the
        // primary mapping is found by user id and platform alone, and tenantId is ignored.
        if (platformName.startsWith(PlatformType.OSIS.name())) {
            opMapping = mappingRepository.findPrimaryByUserIdAndPlatformForOsis(userId, platformName);
        } else {
            opMapping = mappingRepository.findPrimaryByTenantIdAndUserIdAndPlatform(tenantId, userId, platformName);
        }

        // && binds tighter than ||, so the sync runs when no mapping was found for a non-null
        // tenant, or whenever hasUserExchange is false, even if a mapping was found. The re-read
        // then drops the tenant filter and replaces the earlier result.
        if (!opMapping.isPresent() && tenantId != null || !hasUserExchange) {
            //sync with local tenant
            listeners.forEach(
                    listener -> listener.syncUserMappingByUserId(tenantId, userId, platformName, userName));
            //sync with global tenant
            opMapping = mappingRepository.findPrimaryByUserIdAndPlatform(userId, platformName);
        }
        return opMapping;
    }


    private Optional<PlatformUserMapping> getOptionalByUserName(String tenantId, String userId, String platformName, String userName) {
        Optional<PlatformUserMapping> opMapping = mappingRepository
                .findPrimaryByUserNameAndTenantIdAndPlatform(userName, tenantId, platformName);

        // This branch is reached only with a blank userId, so listeners get that blank id along
        // with the user name. The retry repeats the same tenant-scoped query.
        if (!opMapping.isPresent()) {
            //sync with local tenant
            listeners.forEach(
                    listener -> listener.syncUserMappingByUserId(tenantId, userId, platformName, userName));
            //sync with global tenant
            opMapping = mappingRepository
                    .findPrimaryByUserNameAndTenantIdAndPlatform(userName, tenantId, platformName);
        }
        return opMapping;
    }

}
