/*
 * Holds the distribution section of a TKG cluster spec, whose version string the nested class
 * exposes.
 */
package com.vmware.voss.client.model.openapi;

public class TkgClusterEntitySpec {

   private TkgClusterSpecDistribution distribution;

   public TkgClusterSpecDistribution getDistribution() {
      return distribution;
   }

   public static class TkgClusterSpecDistribution {
      private String version;
      public String getVersion() {
         return version;
      }
   }
}
