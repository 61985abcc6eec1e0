package com.vmware.voss.client.impl.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request body that deletes an object user, and with it its secret keys.
 */
public class ObjectUserDelete {
   @JsonProperty("user")
   private String user;
   @JsonProperty("namespace")
   private String namespace;

   public ObjectUserDelete(final String user, final String namespace) {
      this.user = user;
      this.namespace = namespace;
   }

   public String getUser() {
      return this.user;
   }

   public String getNamespace() {
      return this.namespace;
   }
}
