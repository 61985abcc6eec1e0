/*
 * Carries the cluster phase string and a nested private section, whose kubeConfig CseCluster
 * copies when that section is present.
 */
package com.vmware.voss.client.model.openapi;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CseNativeClusterEntityStatus {

   private String phase;

   // note: `private` is a keyword in java
   @JsonProperty("private")
   private PrivateProperty privateProperty;

   public String getPhase() {
      return phase;
   }

   public PrivateProperty getPrivateProperty() {
      return privateProperty;
   }

   /**
    * Holds the kubeconfig text that CseCluster.getKubeConfig later returns.
    */
   public static class PrivateProperty {
      private String kubeConfig;

      public String getKubeConfig() {
         return kubeConfig;
      }
   }
}
