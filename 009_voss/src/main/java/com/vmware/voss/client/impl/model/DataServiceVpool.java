package com.vmware.voss.client.impl.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One data service Vpool (replication group); only its id is bound.
 */
public class DataServiceVpool {
   @JsonProperty("id")
   private String id;

   public String getId() {
      return this.id;
   }

   public void setId(final String id) {
      this.id = id;
   }
}
