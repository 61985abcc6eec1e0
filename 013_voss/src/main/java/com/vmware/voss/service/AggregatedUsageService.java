package com.vmware.voss.service;

import com.vmware.voss.model.AggregatedUsage;

/**
 * Aggregated organization usage among connected sites.
 */
public interface AggregatedUsageService {

    /**
     * @return aggregated storage usage for all associated organizations.
     */
    AggregatedUsage getAggregatedUsage();

}
