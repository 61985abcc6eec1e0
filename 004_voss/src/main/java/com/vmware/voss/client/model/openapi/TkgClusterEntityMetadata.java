/*
 * Holds a TKG cluster's name and virtual data center name.
 */
package com.vmware.voss.client.model.openapi;

public class TkgClusterEntityMetadata {

   private String name;
   private String virtualDataCenterName;

   public String getName() {
      return name;
   }

   public String getVirtualDataCenterName() {
      return virtualDataCenterName;
   }
}
