package com.vmware.voss.client.impl.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The node list of the local VDC, bound from the "node" array.
 */
public class Nodes {
   @JsonProperty("node")
   private List<Node> nodes;

   /**
    * May return null when "node" is absent; callers check for an empty list themselves.
    */
   public List<Node> getNodes() {
      return this.nodes;
   }

   public void setNodes(final List<Node> nodes) {
      this.nodes = nodes;
   }
}
