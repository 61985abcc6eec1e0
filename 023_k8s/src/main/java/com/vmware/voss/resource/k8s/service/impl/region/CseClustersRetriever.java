/*
 * Fetches one region's cluster list by calling that region's internal endpoint with the caller's
 * session token, using query arguments fixed when the retriever is built. A failure in a region is
 * logged and yields an empty list.
 */
package com.vmware.voss.resource.k8s.service.impl.region;

import com.vmware.voss.factory.OseInternalClientFacotry;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.RegionEndpoint;
import com.vmware.voss.model.k8s.Cluster;
import com.vmware.voss.service.RegionMgmtService;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CseClustersRetriever implements RegionMgmtService.RegionDataRetriever<List<Cluster>> {
    private static final Logger logger = LoggerFactory.getLogger(CseClustersRetriever.class);

    OseInternalClientFacotry oseInternalClientFacotry;
    /**
     * The same query arguments are passed unchanged to getCseClusters for every region this
     * retriever is asked about.
     */
    Object[] queryParams;

    public CseClustersRetriever(OseInternalClientFacotry oseInternalClientFacotry, Object... queryParams) {
        this.oseInternalClientFacotry = oseInternalClientFacotry;
        this.queryParams = queryParams;
    }

    @Override
    public List<Cluster> retrieve(AuthContext authContext, RegionEndpoint regionEndpoint) {
        logger.debug("Start to retrieve info from {}", regionEndpoint);

        try {
            // A strict client is built for this region's endpoint and session token on every call.
            // No client is kept between calls.
            List<Cluster> cseClusters = oseInternalClientFacotry.getOseInternalStrictClient(
                    regionEndpoint.getEndpoint(), authContext.sessionToken)
                    .getCseClusters(queryParams);
            logger.debug("Complete to retrieve. Result is {}", cseClusters);

            return cseClusters;
        } catch (Exception e) {
            logger.warn("Failed to retrieve CSE cluster list of region {} with endpoint {}",
                    regionEndpoint.getRegion(), regionEndpoint.getEndpoint(), e);
            return Collections.emptyList();
        }
    }
}
