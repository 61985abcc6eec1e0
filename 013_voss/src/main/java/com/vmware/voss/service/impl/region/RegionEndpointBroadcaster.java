package com.vmware.voss.service.impl.region;

import com.vmware.voss.factory.OseInternalClientFacotry;
import com.vmware.voss.model.RegionEndpoint;
import com.vmware.voss.service.RegionBroadcaster;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Data broadcaster for syncing regionEndpoint data.
 */
@Service
public class RegionEndpointBroadcaster implements RegionBroadcaster<RegionEndpoint> {
    @Autowired
    OseInternalClientFacotry oseInternalClientFacotry;

    /**
     * Broadcast all regionEndpoint data to other regions to update.
     *
     * @param regionEndpoint The region endpoint for broadcast.
     * @param vcdSessionToken VCD session token.
     * @param syncItems The collection of regionEndpoint to be synced.
     *
     * @return If the broadcasting succeeds.
     */
    @Override
    public boolean broadcast(String regionEndpoint, String vcdSessionToken, List<RegionEndpoint> syncItems) {
        // Sends the whole list to one target region in a single call, using the caller's session
        // token. The returned boolean comes directly from syncRegionEndpoint.
        return oseInternalClientFacotry.getOseInternalStrictClient(regionEndpoint, vcdSessionToken).syncRegionEndpoint(syncItems);
    }
}
