/*
 * Gathers a map from each data-center key to its set of node names; Jackson's @JsonAnySetter sends
 * each otherwise unmatched JSON property to add, filling the map.
 */
package com.vmware.voss.client.impl.model;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class CloudianDcNodes
{

   private Map<String, Set<String>> dcNodes = new HashMap<>();

   public Map<String, Set<String>> getDcNodes()
   {
      return this.dcNodes;
   }

   public void setDcNodes(Map<String, Set<String>> dcNodes)
   {
      this.dcNodes = dcNodes;
   }

   @JsonAnySetter
   public void add(String key, Set<String> value)
   {
      this.dcNodes.put(key, value);
   }
}
