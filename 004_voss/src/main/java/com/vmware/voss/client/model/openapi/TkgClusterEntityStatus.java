/*
 * Holds the phase string that TkgCluster compares with running to set health.
 */
package com.vmware.voss.client.model.openapi;

public class TkgClusterEntityStatus {

   private String phase;
   public String getPhase() {
      return phase;
   }
}
