package com.vmware.voss.client.impl.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request body that deletes one secret key of a user. Unlike UserSecretKeyCreate, the key is sent
 * as "secret_key".
 */
public class UserSecretKeyRemove {
   private String namespace;
   @JsonProperty("secret_key")
   private String secretKey;

   public UserSecretKeyRemove(final String namespace, final String secretKey) {
      this.namespace = namespace;
      this.secretKey = secretKey;
   }

   public String getNamespace() {
      return this.namespace;
   }

   public String getSecretKey() {
      return this.secretKey;
   }
}
