/*
 * Holds the spec, metadata and status sections of a TKG cluster entity; TkgCluster reads only the
 * status phase from it.
 */
package com.vmware.voss.client.model.openapi;

public class TkgClusterEntity {

   private TkgClusterEntitySpec spec;
   private TkgClusterEntityMetadata metadata;
   private TkgClusterEntityStatus status;

   public TkgClusterEntitySpec getSpec() {
      return spec;
   }

   public TkgClusterEntityMetadata getMetadata() {
      return metadata;
   }

   public TkgClusterEntityStatus getStatus() {
      return status;
   }
}
