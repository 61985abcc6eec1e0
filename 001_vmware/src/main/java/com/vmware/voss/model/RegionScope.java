package com.vmware.voss.model;

// @formatter:off
public enum RegionScope {
   /**
    * Chooses which regions a lookup covers, grouped by site.
    */
   ALL_REGIONS,// both ACTIVE and INACTIVE regions
   REGIONS_OF_SAME_SITE,// includes local site regions only
   REGIONS_OF_REMOTE_SITES// regions in remote sites.
   // both ACTIVE and INACTIVE regions are included for both LOCAL and REMOTE sites
}
