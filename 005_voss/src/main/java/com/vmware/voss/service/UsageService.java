package com.vmware.voss.service;

import com.vmware.voss.model.UsageSummary;

/**
 * allowableTime is in minutes. For example, 30 accepts stored usage data up to half an hour old.
 */
public interface UsageService {

   /**
    * Get tenant Usage from all regions.
    *
    * @param allowableTime
    *           allowable time between historical usage data and now, unit: minute
    * @return aggregated usage of all the regions
    */
   UsageSummary getUsageGroupByUser(int allowableTime);
}
