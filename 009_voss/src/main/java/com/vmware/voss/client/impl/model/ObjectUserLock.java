package com.vmware.voss.client.impl.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request body that locks (TRUE) or unlocks (FALSE) an object user. "isLocked" is a camelCase
 * key, unlike "user" and "namespace".
 */
public class ObjectUserLock {
   @JsonProperty("user")
   private String user;
   @JsonProperty("namespace")
   private String namespace;
   @JsonProperty("isLocked")
   private Boolean isLocked;

   public ObjectUserLock(final String user, final String namespace, final Boolean isLocked) {
      this.user = user;
      this.namespace = namespace;
      this.isLocked = isLocked;
   }

   public String getUser() {
      return this.user;
   }

   public String getNamespace() {
      return this.namespace;
   }

   public Boolean getIsLocked() {
      return this.isLocked;
   }
}
