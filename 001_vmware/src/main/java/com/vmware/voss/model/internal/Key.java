/*
 * Three-string bean with a no-argument constructor and plain setters, so it is filled field by
 * field. Nothing here checks that any field is set or that the keys belong to the user.
 */
package com.vmware.voss.model.internal;

/**
 * An access key and secret key pair of a storage user.
 */
public class Key {

   private String user;
   private String accessKey;
   private String secretKey;

   public Key() {
   }

   public String getUser() {
      return user;
   }

   public void setUser(String user) {
      this.user = user;
   }

   public String getAccessKey() {
      return accessKey;
   }

   public void setAccessKey(String accessKey) {
      this.accessKey = accessKey;
   }

   public String getSecretKey() {
      return secretKey;
   }

   public void setSecretKey(String secretKey) {
      this.secretKey = secretKey;
   }
}
