package com.vmware.voss.model.internal;

/**
 * Provider or tenant wide statistics of a storage platform. Platforms that do not report any
 * return an empty instance.
 */
public class TotalStatistics {

   public TotalStatistics() {
   }
}
