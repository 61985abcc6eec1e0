/*
 * Request body for creating a user secret key in a namespace.
 */
package com.vmware.voss.client.impl.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UserSecretKeyCreate {
   /**
    * namespace and secretkey carry no annotation, so they are written under their own names.
    */
   private String namespace;
   private String secretkey;
   /**
    * Expiry time for the existing key, in minutes as the JSON name says, kept as a string.
    */
   @JsonProperty("existing_key_expiry_time_mins")
   private String expireTime;

   public UserSecretKeyCreate() {
   }

   /**
    * Leaves the secret key and the expiry time null.
    */
   public UserSecretKeyCreate(final String namespace) {
      this.namespace = namespace;
   }

   public String getNamespace() {
      return this.namespace;
   }

   public void setNamespace(final String namespace) {
      this.namespace = namespace;
   }

   public String getSecretkey() {
      return this.secretkey;
   }

   public void setSecretkey(final String secretkey) {
      this.secretkey = secretkey;
   }

   public String getExpireTime() {
      return expireTime;
   }

   public void setExpireTime(final String expireTime) {
      this.expireTime = expireTime;
   }
}
