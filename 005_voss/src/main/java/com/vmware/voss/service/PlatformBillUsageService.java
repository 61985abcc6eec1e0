package com.vmware.voss.service;

import com.vmware.voss.error.NotImplementedException;
import com.vmware.voss.model.PlatformBill;
import com.vmware.voss.model.PlatformUsage;
import com.vmware.voss.model.PlatformUsageRequest;

/**
 * Both methods default to throwing NotImplementedException, so an implementation overrides only
 * the calls its platform supports.
 */
public interface PlatformBillUsageService {
   /**
    * Get Bill with given tenant ID for specified time range
    * @param tenantId
    *          UUID of tenant OSIS BillCode
    * @param period
    *          Bill time range, can be daily for yyyyMMdd, monthly for yyyyMM, yearly for yyyy
    * @return Platform Bill
    */
   default PlatformBill getTenantPlatformBill(String tenantId, String period) {
      // The period's width sets the granularity: 8 digits (yyyyMMdd) is a day, 6 digits a month
      // and 4 digits a year.
      throw new NotImplementedException();
   }

   /**
    * Get Usage for specified time range
    * @param usageRequest
    *          request for get Platform Usage for specified time range and instance type
    * @return Platform Usage
    */
   default PlatformUsage getTenantPlatformUsage(PlatformUsageRequest usageRequest) {
      throw new NotImplementedException();
   }
}
