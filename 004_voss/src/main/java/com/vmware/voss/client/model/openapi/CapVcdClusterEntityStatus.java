package com.vmware.voss.client.model.openapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Status part of a CAPVCD cluster entity. Everything of interest sits under "capvcd".
 */
public class CapVcdClusterEntityStatus {

   private CapVcd capvcd;

   public CapVcd getCapvcd() {
      return capvcd;
   }

   public static class CapVcd {

      /**
       * Cluster phase, e.g. "Provisioned", which CapVcdCluster maps to GREEN health.
       */
      private String phase;
      /**
       * Kubernetes version of the cluster.
       */
      private String kubernetes;
      private List<NodePool> nodePool;

      // note: `private` is a keyword in java
      @JsonProperty("private")
      private PrivateProperty privateProperty;

      public String getPhase() {
         return phase;
      }

      public String getKubernetes() {
         return kubernetes;
      }

      /**
       * May be null when the status lists no pools.
       */
      public List<NodePool> getNodePool() {
         return nodePool;
      }

      public PrivateProperty getPrivateProperty() {
         return privateProperty;
      }
   }

   /**
    * A node pool; only the count of ready replicas is kept.
    */
   public static class NodePool {
      private int availableReplicas;

      public int getAvailableReplicas() {
         return availableReplicas;
      }
   }

   /**
    * Kubeconfig holder.
    */
   public static class PrivateProperty {
      private String kubeConfig;

      public String getKubeConfig() {
         return kubeConfig;
      }
   }
}
