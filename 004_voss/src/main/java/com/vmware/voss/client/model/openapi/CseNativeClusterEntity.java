/*
 * Holds the metadata, status and spec sections of a CSE native cluster entity; each is null unless
 * filled, and CseCluster checks each before use.
 */
package com.vmware.voss.client.model.openapi;

public class CseNativeClusterEntity {

   private CseNativeClusterEntityMetadata metadata;
   private CseNativeClusterEntityStatus status;
   private CseNativeClusterEntitySpec spec;

   public CseNativeClusterEntityMetadata getMetadata() {
      return metadata;
   }

   public CseNativeClusterEntityStatus getStatus() {
      return status;
   }

   public CseNativeClusterEntitySpec getSpec() {
      return spec;
   }
}
