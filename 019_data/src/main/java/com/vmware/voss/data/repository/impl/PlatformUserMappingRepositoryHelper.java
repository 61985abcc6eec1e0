package com.vmware.voss.data.repository.impl;

import com.vmware.voss.data.model.PlatformUserMapping;
import com.vmware.voss.data.repository.PlatformUserMappingRepository;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Lookups on platform_user_mapping that one derived query cannot express.
 */
@Component
public class PlatformUserMappingRepositoryHelper {

    @Autowired
    private PlatformUserMappingRepository mappingRepository;

    /**
     * One storage user, and so one canonical id, can be mapped in several tenants and to several
     * users. A mapping in the given tenant wins over mappings in other tenants, and within that a
     * default mapping wins. When no mapping is in the tenant, or the tenant is null, a mapping of
     * another tenant is returned, so callers that care compare its tenant id. Null when the
     * canonical id has no mapping at all.
     */
    public PlatformUserMapping getPlatformUserMappingWithCanonicalId(String canonicalId, String tenantId) {
        List<PlatformUserMapping> mappings = mappingRepository.findByPlatformCanonicalId(canonicalId);
        return mappings.stream()
                .min(Comparator.comparing((PlatformUserMapping m) -> !Objects.equals(tenantId, m.getTenantId()))
                        .thenComparing(m -> !m.isDefaultMapping()))
                .orElse(null);
    }
}
