/*
 * Fetches a region's info from its endpoint using the strict internal client and the caller's
 * session token, then sets the Ose endpoint to the address that was called. When the call or the
 * follow-up step throws, the exception is logged and turned into a placeholder. The placeholder is
 * built from the local RegionEndpoint record and marked as not connected, so one unreachable
 * region yields a result instead of an exception.
 */
package com.vmware.voss.service.impl.region;

import com.vmware.voss.factory.OseInternalClientFacotry;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.RegionEndpoint;
import com.vmware.voss.model.RegionInfo;
import com.vmware.voss.service.RegionMgmtService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieve region info from other regions.
 */
public class RegionInfoRetriever implements RegionMgmtService.RegionDataRetriever<RegionInfo> {
    private static final Logger logger = LoggerFactory.getLogger(RegionInfoRetriever.class);
    OseInternalClientFacotry oseInternalClientFacotry;

    /**
     * The retriever constructor.
     */
    public RegionInfoRetriever(OseInternalClientFacotry oseInternalClientFacotry) {
        this.oseInternalClientFacotry = oseInternalClientFacotry;
    }

    /**
     * Retrieve region info data from another region.
     *
     * @param regionEndpoint The region endpoint.
     * @return The region's info.
     */
    @Override
    public RegionInfo retrieve(AuthContext authContext, RegionEndpoint regionEndpoint) {
        logger.debug("Start to retrieve info from {}", regionEndpoint);
        try {
            RegionInfo regionInfo = oseInternalClientFacotry
                    .getOseInternalStrictClient(regionEndpoint.getEndpoint(), authContext.sessionToken)
                    .getRegionInfo(true);
            // A new Ose holding the endpoint that was called is set on the returned info.
            regionInfo.withOse(new RegionInfo.Ose().withEndpoint(regionEndpoint.getEndpoint()));

            logger.debug("Complete to retrieve. Result is {}", regionInfo);
            return regionInfo;
        } catch (Exception e) {
            // The exception goes in as the last argument, so the warning includes its stack trace.
            logger.warn(String.format("Failed to retrieve information of region %s with endpoint %s",
                    regionEndpoint.getRegion(), regionEndpoint.getEndpoint()), e);

            // The placeholder carries the region, state and last update from the local record, and
            // connected is set to false.
            return new RegionInfo()
                    .withRegion(regionEndpoint.getRegion())
                    .withOse(new RegionInfo.Ose().withEndpoint(regionEndpoint.getEndpoint()))
                    .withRegionState(regionEndpoint.getState())
                    .withLastUpdate(regionEndpoint.getLastUpdate())
                    .withConnected(false);
        }
    }
}
