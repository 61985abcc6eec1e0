/*
 * Fluent builder that collects tenant, user, role, an access and secret key pair, Swift
 * credentials and an allowed-bucket list, then copies them into a new StorageUserCredential. Each
 * chained method stores one value and returns this, and none of them validates its input. Any
 * value never set reaches the credential as null. build may be called more than once, and each
 * call creates a fresh credential from the builder's current values.
 */
package com.vmware.voss.model.internal;

import com.vmware.voss.model.IdentitySource;
import com.vmware.voss.model.TenantUser;

import java.util.List;

public class StorageCredentialBuilder {

   private IdentitySource sourceType;
   private String tenant;
   private String tenantId;
   private String platformTenantId;
   private String username;
   private String userId;
   private String platformUserId;
   private TenantUser.Role userRole;
   private String accessKey;
   private String secretKey;
   private String swiftUser;
   private String swiftSecretKey;
   private List<String> allowedBuckets;


   /**
    * Identity source, handed to setSourceType in build.
    */
   public StorageCredentialBuilder sourceType(IdentitySource sourceType) {
      this.sourceType = sourceType;
      return this;
   }

   /**
    * The method is named tenantName but fills the field tenant, which build passes to setTenant.
    */
   public StorageCredentialBuilder tenantName(String tenant) {
      this.tenant = tenant;
      return this;
   }

   public StorageCredentialBuilder tenantId(String tenantId) {
      this.tenantId = tenantId;
      return this;
   }

   public StorageCredentialBuilder platformTenantId(String platformTenantId) {
      this.platformTenantId = platformTenantId;
      return this;
   }

   public StorageCredentialBuilder username(String username) {
      this.username = username;
      return this;
   }

   public StorageCredentialBuilder userId(String userId) {
      this.userId = userId;
      return this;
   }

   public StorageCredentialBuilder platformUserId(String platformUserId) {
      this.platformUserId = platformUserId;
      return this;
   }

   /**
    * The access key and secret key are set by separate calls, and build does not check that both
    * or neither are present.
    */
   public StorageCredentialBuilder accessKey(String accessKey) {
      this.accessKey = accessKey;
      return this;
   }

   public StorageCredentialBuilder secretKey(String secretKey) {
      this.secretKey = secretKey;
      return this;
   }

   public StorageCredentialBuilder userRole(TenantUser.Role userRole) {
      this.userRole = userRole;
      return this;
   }

   /**
    * The Swift user and Swift secret key are likewise independent, and either may reach the
    * credential as null.
    */
   public StorageCredentialBuilder swiftUser(String swiftUser) {
      this.swiftUser = swiftUser;
      return this;
   }

   public StorageCredentialBuilder swiftSecretKey(String swiftSecretKey) {
      this.swiftSecretKey = swiftSecretKey;
      return this;
   }

   /**
    * Keeps the caller's list object itself, so changes the caller makes to that list before build
    * show up in what is handed over.
    */
   public StorageCredentialBuilder allowedBuckets(List<String> allowedBuckets) {
      this.allowedBuckets = allowedBuckets;
      return this;
   }

   /**
    * Reads the fields at call time, so builder calls made after one build affect only credentials
    * built later.
    */
   public StorageUserCredential build() {
      StorageUserCredential credential = new StorageUserCredential();
      credential.setTenant(tenant);
      credential.setTenantId(tenantId);
      credential.setPlatformTenantId(platformTenantId);

      credential.setSourceType(sourceType);
      credential.setUserId(userId);
      credential.setUsername(username);
      credential.setPlatformUserId(platformUserId);

      credential.setUserRole(userRole);
      credential.setAccessKey(accessKey);
      credential.setSecretKey(secretKey);

      credential.setSwiftUser(swiftUser);
      credential.setSwiftSecretKey(swiftSecretKey);

      credential.setAllowedBuckets(allowedBuckets);

      return credential;
   }
}
