/*
 * Computes storage usage summed across the organizations associated with the caller's tenant. The
 * orgs come from the vCloud service and are narrowed to local ones when the user poses as another.
 * Distinct site and org counts seed the result. Each org's metadata is resolved to a storage
 * tenant alias, which is accepted only if its platform matches this one. The distinct aliases are
 * then queried for usage through the platform AdminClient. Any org or storage tenant whose lookup
 * fails is skipped with a debug log, so the sum may cover only some orgs.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.client.AdminClient;
import com.vmware.voss.client.model.internal.ErrorMetadataValue;
import com.vmware.voss.client.model.vcloud.MetadataValue;
import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.AggregatedUsage;
import com.vmware.voss.model.AssociatedOrg;
import com.vmware.voss.model.CommonUsage;
import com.vmware.voss.service.AggregatedUsageService;
import com.vmware.voss.service.CacheableRemoteAdminClientService;
import com.vmware.voss.service.ServiceBase;
import com.vmware.voss.service.VCloudService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AggregatedUsageServiceImpl extends ServiceBase implements AggregatedUsageService {
    private static final Logger logger = LoggerFactory.getLogger(AggregatedUsageServiceImpl.class);

    @Autowired
    VCloudService vCloudService;

    @Autowired
    CacheableRemoteAdminClientService cacheableRemoteAdminClientService;

    @Override
    public AggregatedUsage getAggregatedUsage() {
        List<AssociatedOrg> associatedOrgs = vCloudService.getAssociatedOrgs(getToken());
        if (getCurrentUser().isPoseAsUser()) {
            associatedOrgs = associatedOrgs.stream().filter(AssociatedOrg::isLocal)
                    .collect(Collectors.toList());
        }

        // Sets collapse duplicates. For example, orgs A and B on site 1 plus org C on site 2 give
        // 2 sites and 3 orgs. These counts are taken before any metadata check, so skipped orgs
        // are still counted.
        Set<String> sites = new HashSet<>();
        Set<String> orgs = new HashSet<>();
        associatedOrgs.forEach(associatedOrg -> {
            sites.add(associatedOrg.getSiteId());
            orgs.add(associatedOrg.getOrgId());
        });
        AggregatedUsage aggregatedUsage = new AggregatedUsage(sites.size(), orgs.size());

        // Aggregate usage by storage tenants of the associated organizations.
        Set<String> storageTenantIds = new HashSet<>();
        // A set of aliases means orgs sharing one storage tenant add its usage only once.
        associatedOrgs.forEach(item -> {
            try {
                MetadataValue metadata =
                        cacheableRemoteAdminClientService.getMetadataForOseStorageId(item.getSiteApiUrl(),
                                                                                     item.getOrgId());
                // Error metadata is rethrown so that it takes the same skip path as any other
                // failure.
                if (metadata instanceof ErrorMetadataValue) {
                    throw ErrorMetadataValue.class.cast(metadata).getException();
                }
                // A blank or different platform, compared without regard to case, is turned into a
                // ForbiddenException. The catch below then skips that org instead of failing the
                // whole request.
                if (!validPlatform(metadata)) {
                    throw new ForbiddenException(MessageBundle.INSTANCE.get("ERROR_MULTISITE_PLATFORM_MISMATCH"),
                            ContextHolder.getPlatformName(), metadata.getAliasedPlatform());
                }
                storageTenantIds.add(metadata.getAlias());
            } catch (Exception e) {
                // The guard avoids building the formatted message when debug logging is off.
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("Skip calculate aggregated usage for associated org %s on site %s.",
                            item.getOrgId(), item.getSiteApiUrl()), e);
                }
            }
        });


        // The AdminClient is resolved per call from the platform bean factory inherited from
        // ServiceBase.
        AdminClient adminClient = platformBeanFactory.getPlatformBean(AdminClient.class);
        List<CommonUsage> usages = new ArrayList<>();
        for (String id : storageTenantIds) {
            try {
                CommonUsage usage = adminClient.getStorageTenantUsage(id);
                usages.add(usage);
            } catch (Exception e) {
                logger.debug(String.format("Skip calculate aggregated usage for storage tenant/account %s.", id), e);
            }
        }
        // If every lookup failed, the list is empty and the result still carries the site and org
        // counts from above.
        aggregatedUsage.sumStorageUsages(usages);
        return aggregatedUsage;
    }

    private boolean validPlatform(MetadataValue metadata) {
        // Requires a non-blank aliased platform equal, ignoring case, to the current platform
        // name; for example, "ABC" matches "abc".
        return StringUtils.isNotBlank(metadata.getAliasedPlatform()) &&
                metadata.getAliasedPlatform().equalsIgnoreCase(ContextHolder.getPlatformName());
    }
}
