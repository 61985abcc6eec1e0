/*
 * Merges the local region's cluster list with the lists fetched from other regions. Each list is
 * indexed by cluster id, and only clusters present locally appear in the output. A local cluster
 * that is not protected is replaced by another region's copy, marked REMOTE, when that region
 * protects it locally.
 */
package com.vmware.voss.resource.k8s.service.impl.region;

import com.vmware.voss.model.k8s.Cluster;
import com.vmware.voss.model.k8s.ProtectingRegion;
import com.vmware.voss.service.RegionMgmtService;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class CseClustersAggregator implements RegionMgmtService.RegionDataAggregator<Cluster, Cluster> {
    private static final Logger logger = LoggerFactory.getLogger(CseClustersAggregator.class);

    @Override
    public List<Cluster> aggregate(List<Cluster> localData, List<List<Cluster>> otherRegionsData) {
        if (logger.isDebugEnabled()) {
            logger.debug("Start to aggregate. Local data: {}\nRemote data: {}", localData, otherRegionsData);
        }

        // The TreeMap makes the result come out sorted by cluster id. If the local list repeats an
        // id, the last entry kept wins.
        Map<String, Cluster> localClusterMap = new TreeMap<>();
        for (Cluster localCluster : localData) {
            localClusterMap.put(localCluster.getId(), localCluster);
        }

        // Collectors.toMap throws IllegalStateException if a single region's list holds the same
        // cluster id twice.
        List<Map<String, Cluster>> otherRegionClusterMaps = otherRegionsData.stream()
                .map(clusterList ->
                        clusterList.stream().collect(Collectors.toMap(Cluster::getId, cluster -> cluster)))
                .collect(Collectors.toList());
        List<Cluster> regionAggregatedTenants = localClusterMap.entrySet().stream()
                .map(entry -> {
                    String clusterId = entry.getKey();
                    Cluster cluster = entry.getValue();
                    // A cluster already protected in the local data is returned as is. Only
                    // unprotected clusters are looked up in the other regions.
                    if (cluster.isProtecting()) {
                        return cluster;
                    }
                    // Regions are checked in the order given, and the first whose copy reports
                    // LOCAL protection wins. That region's copy, not the local one, is returned
                    // through withProtectingRegion(REMOTE). E.g. if region B reports cluster c1 as
                    // LOCAL, the output holds B's c1 marked REMOTE.
                    for (Map<String, Cluster> otherRegionClusterMap : otherRegionClusterMaps) {
                        if (otherRegionClusterMap.containsKey(clusterId) &&
                                otherRegionClusterMap.get(clusterId).getProtectingRegion() == ProtectingRegion.LOCAL) {
                            return otherRegionClusterMap.get(clusterId).withProtectingRegion(ProtectingRegion.REMOTE);
                        }
                    }
                    // No other region protects it locally, so the local entry is kept unchanged.
                    return cluster;
                })
                .collect(Collectors.toList());

        logger.debug("Complete to aggregate. Result is {}", regionAggregatedTenants);

        return regionAggregatedTenants;
    }
}
