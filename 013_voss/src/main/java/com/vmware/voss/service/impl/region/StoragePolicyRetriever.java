package com.vmware.voss.service.impl.region;

import com.vmware.voss.factory.OseInternalClientFacotry;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.RegionEndpoint;
import com.vmware.voss.model.StoragePolicy;
import com.vmware.voss.service.RegionMgmtService;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieve storage policies from other regions.
 */
public class StoragePolicyRetriever implements RegionMgmtService.RegionDataRetriever<List<StoragePolicy>> {
    private static final Logger logger = LoggerFactory.getLogger(StoragePolicyRetriever.class);
    private OseInternalClientFacotry oseInternalClientFacotry;
    /**
     * Sent with every remote call as the include-usage value.
     */
    private boolean withUsage;

    /**
     * The retriever constructor.
     */
    public StoragePolicyRetriever(OseInternalClientFacotry oseInternalClientFacotry, boolean withUsage) {
        this.oseInternalClientFacotry = oseInternalClientFacotry;
        this.withUsage = withUsage;
    }

    /**
     * Retrieve storage policies from other regions.
     *
     * @param authContext The current request auth context.
     * @param regionEndpoint The region endpoint.
     *
     * @return The list of retrieved storage policies.
     */
    @Override
    public List<StoragePolicy> retrieve(AuthContext authContext, RegionEndpoint regionEndpoint) {
        try {
            // Asks the remote endpoint for policies filtered to this endpoint's region name.
            List<StoragePolicy> sps = oseInternalClientFacotry
                .getOseInternalStrictClient(regionEndpoint.getEndpoint(), authContext.sessionToken).getRegionStoragePolicies(
                    "region", regionEndpoint.getRegion(),
                    "include-usage", withUsage);

            // Only the number of policies is logged, not their content.
            logger.debug("Complete to retrieve storage policies from region {}. Result is {}", regionEndpoint.getRegion(), sps.size());
            return sps;
        } catch (Exception e) {
            // An unreachable region returns an empty list, which looks the same as a region with
            // no policies. The exception is logged with the warning.
            logger.warn("Failed to retrieve storage policies from endpoint {} with region {}", regionEndpoint.getEndpoint(), regionEndpoint.getRegion(), e);
            return Collections.emptyList();
        }
    }
}
