package com.vmware.voss.service;

import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.RegionEndpoint;
import com.vmware.voss.model.RegionEndpointValidationResponse;
import com.vmware.voss.model.RegionInfo;
import com.vmware.voss.model.RegionScope;
import com.vmware.voss.model.S3Credential;

import java.util.List;

/**
 * Manages region endpoints and fans queries out to remote regions, merging their answers with
 * local data.
 */
public interface RegionMgmtService {

    RegionInfo getLocalRegionInfo(boolean includePlatform);

    RegionEndpointValidationResponse validateRegionEndpoint(String endpoint);

    boolean isMultiRegion();

    List<RegionEndpoint> getRegionEndpoints();

    void addRegionEndpoint(RegionEndpoint endpoint);

    List<RegionEndpoint> handshake(List<RegionEndpoint> endpointList);

    void heartbeat();

    void sync(List<RegionEndpoint> endpointList);

    void handoff(RegionEndpoint endpoint);

    List<RegionInfo> getGroupedRegion();

    RegionEndpoint getLocalRegionEndpoint();

    void broadcastUserKey();

    void syncUserKey(List<S3Credential> keyList);

    public <R> List<R> runOnRegionEndpoint(String endpointName, RegionDataRetriever<R> retriever);

    /**
     * Overloads without an endpoint list or scope leave the choice of regions to the
     * implementation.
     */
    public <R> List<R> unionResultsFromRegions(R localResult, RegionDataRetriever<R> retriever);

    public <R> List<R> unionResultsFromRegions(R localResult, List<RegionEndpoint> endpoints,
            RegionDataRetriever<R> retriever);

    /**
     * The retriever returns a List<R> for each remote region, so the aggregator receives the local
     * list plus one list per region.
     */
    public <R, S> List<S> aggregateResultsFromRegions(List<R> localResult,
            RegionDataRetriever<List<R>> retriever, RegionDataAggregator<R, S> aggregator);

    public <R, S> List<S> aggregateResultsFromRegions(List<R> localResult,
            RegionDataRetriever<List<R>> retriever, RegionDataAggregator<R, S> aggregator, RegionScope scope);

    /**
     * Called once per remote endpoint with the caller's auth context.
     */
    static interface RegionDataRetriever<R> {

        /**
         * Retrieve data from region endpoint.
         *
         * @param authContext the auth info.
         * @param endpoint the remote region.
         * @return the data retrieved from region endpoint.
         */
        R retrieve(AuthContext authContext, RegionEndpoint endpoint);
    }

    /**
     * remoteResult holds one entry for each region queried, each being what the retriever
     * returned.
     */
    static interface RegionDataAggregator<R, S> {

        /**
         * Merge region data together.
         *
         * @param localResult the data retrieved from local.
         * @param remoteResult the data retrieved from regions.
         * @return merged data from all regions.
         */
        List<S> aggregate(List<R> localResult, List<List<R>> remoteResult);
    }
}
