/*
 * Describes a storage policy: its name, description, region, default flag, compression,
 * encryption, consistency level, default protection scheme, tenant mapping and status. Besides
 * plain accessors it offers tenantStoragePolicy, a factory that builds a per-tenant policy with
 * fixed settings. The name of that policy comes from makePolicyName, using the tenant name and id.
 * getTenantIds creates an empty list on first access, so it never returns null.
 */
package com.vmware.voss.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StorageClass {
   /**
    * Longest tenant-name prefix kept in a generated policy name.
    */
   private static final int TENANT_NAME_LIMIT = 22;
   /**
    * Number of trailing tenant id characters added to a generated policy name; ids must be at
    * least this long.
    */
   private static final int TENANT_ID_LIMIT = 5;
   private static final String POLICY_NAME_PREFIX = "STD_";
   private static final String POLICY_NAME_DELIMITER = "_";

   private String id;
   private String name;
   private String description;
   private String region;
   private boolean systemDefault;
   private String compressionType;
   private String encryptionType;

   /** This field used by S3 UDR service in creation(must) and update(optional)*/
   private String consistencyLevel;

   /** This field used by S3 UDR service in creation(must) and ignored in update*/
   private String defaultProtectionScheme;



   /** Store mapping between policy and tenants, this property is used by pose-as scenario */
   private List<String> tenantIds;

   /** ACTIVE or INACTIVE */
   private String status;

   public StorageClass() {
   }

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public String getRegion() {
      return region;
   }

   public void setRegion(String region) {
      this.region = region;
   }

   public boolean isSystemDefault() {
      return systemDefault;
   }

   public void setSystemDefault(boolean systemDefault) {
      this.systemDefault = systemDefault;
   }

   public String getCompressionType() {
      return compressionType;
   }

   public void setCompressionType(String compressionType) {
      this.compressionType = compressionType;
   }

   public String getEncryptionType() {
      return encryptionType;
   }

   public void setEncryptionType(String encryptionType) {
      this.encryptionType = encryptionType;
   }

   public String getConsistencyLevel() {
      return consistencyLevel;
   }

   public void setConsistencyLevel(String consistencyLevel) {
      this.consistencyLevel = consistencyLevel;
   }

   public void setDefaultProtectionScheme(String defaultProtectionScheme) {
      this.defaultProtectionScheme = defaultProtectionScheme;
   }

   public String getDefaultProtectionScheme() {
      return defaultProtectionScheme;
   }

   /**
    * Lazily creates and keeps an empty list, so callers can add tenant ids to the returned list
    * directly.
    */
   public List<String> getTenantIds() {
      if(tenantIds == null) {
         tenantIds = new ArrayList<>();
      }
      return tenantIds;
   }

   public void setTenantIds(List<String> tenantIds) {
      this.tenantIds = tenantIds;
   }

   public String getStatus() {
      return status;
   }

   public void setStatus(String status) {
      this.status = status;
   }

   /**
    * Maps the policy to exactly this tenant through an immutable single-element list. Adding to
    * getTenantIds afterwards throws UnsupportedOperationException until setTenantIds replaces the
    * list. Region is left null and the other settings are fixed values.
    */
   public static StorageClass tenantStoragePolicy(String tenantId, String tenantName) {
      StorageClass storageClass = new StorageClass();
      storageClass.setTenantIds(Collections.singletonList(tenantId));
      storageClass.setName(makePolicyName(tenantId, tenantName));
      storageClass.setDescription("Created by VMWare Object Storage Extension");
      storageClass.setRegion(null);
      storageClass.setSystemDefault(false);
      storageClass.setDefaultProtectionScheme("HSFS");
      storageClass.setConsistencyLevel("QUORUM");
      storageClass.setEncryptionType("NONE");
      storageClass.setCompressionType("NONE");
      return storageClass;
   }
   // Policy name: prefix, tenant name cut to the limit, delimiter, last characters of the tenant id
   private static String makePolicyName(String tenantId, String tenantName) {
      // For example, tenant name "acme" (4 characters) is kept whole and tenant id "tenant-12345"
      // contributes its last five characters "12345", giving "STD_acme_12345"; a 30-character name
      // is cut to its first 22. A null name or id, or an id shorter than five characters, throws
      // an exception.
      int nameLimit = Math.min(tenantName.length(), TENANT_NAME_LIMIT);
      return POLICY_NAME_PREFIX + tenantName.substring(0, nameLimit) + POLICY_NAME_DELIMITER + tenantId.substring(tenantId.length() - TENANT_ID_LIMIT);
   }
}
