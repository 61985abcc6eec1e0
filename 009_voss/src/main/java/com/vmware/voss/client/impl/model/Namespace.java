package com.vmware.voss.client.impl.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One namespace as returned by the namespace list, get and create calls; only its id and name
 * are bound.
 */
public class Namespace {
   @JsonProperty("id")
   private String id;
   @JsonProperty("name")
   private String name;

   public String getId() {
      return this.id;
   }

   public void setId(final String id) {
      this.id = id;
   }

   public String getName() {
      return this.name;
   }

   public void setName(final String name) {
      this.name = name;
   }
}
