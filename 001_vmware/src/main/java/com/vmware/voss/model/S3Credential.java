/*
 * Represents an S3 access credential and the tenant, owner and storage identities it belongs to.
 * It also holds the key pair, an activity flag, creation and last-access dates, an application
 * name, allowed buckets, free-form extension attributes and the K8s clusters recorded against it.
 * It is filled through setters, a few chainable with* methods, or fromAccessKey, which turns an
 * AWS IAM AccessKey into an APP credential. The allowedBuckets and extension getters create empty
 * collections on first access, so they never return null. Null fields are left out of its JSON.
 */
package com.vmware.voss.model;

import com.amazonaws.services.identitymanagement.model.AccessKey;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class S3Credential {
   /**
    * Status text that setActive(String) treats as active, compared without regard to case.
    */
   private static final String VALUE_ACTIVE = "Active";

   public static final String PROPERTY_KEY_LEGACY = "legacy";
   public static final String PROPERTY_KEY_DELETED = "deleted";
   public static final String PROPERTY_KEY_REGION = "region";
   public static final String PROPERTY_KEY_LAST_UPDATE = "last_update";

   /** ID of tenant that the credential belongs to. For service provider, this property is usually SYSTEM PROVIDER TENANT ID */
   private String tenantId;

   /** for S3 rest, it is composite of tenantid plus user role, i.e. tenantId::role */
   private String storageTenantId; // or Org Id
   private String owner; // or Org Name

   /** s3Proxy Storage owner(of which is the ID of a user, or CanonTenantId of Org) ID for  credential for a user*/
   private String ownerId;

   /** User ID plus tenant id in S3rest, i.e. userId::tenantId*/
   private String storageUserId; // or VCD user ID


   //Canonical user id of the Storage user
  private String canonicalUserId;

   private S3CredentialType type;

   /**
    * Primitive, so it defaults to false and is always serialized.
    */
   private boolean immutable;

   private String accessKey;

   private String secretKey;

   /**
    * Boxed, so an unknown state stays null and is omitted from JSON; isActive can therefore return
    * null.
    */
   private Boolean active;

   private Date createdDate;

   private Date lastAccessDate;

   private String appName;


   private List<String> allowedBuckets;


   /** Extension stores custom attributes */
   private Map<String, Object> extension;

   private List<String> usedK8sClusters;

   public String getTenantId() {
      return tenantId;
   }

   public void setTenantId(String tenantId) {
      this.tenantId = tenantId;
   }

   public String getStorageTenantId() {
      return storageTenantId;
   }

   public void setStorageTenantId(String storageTenantId) {
      this.storageTenantId = storageTenantId;
   }

   public S3Credential withStorageTenantId(String storageTenantId) {
      this.storageTenantId = storageTenantId;
      return this;
   }

   public String getStorageUserId() {
      return storageUserId;
   }

   public void setStorageUserId(String storageUserId) {
      this.storageUserId = storageUserId;
   }

   public S3Credential withStorageUserId(String storageUserId) {
      this.storageUserId = storageUserId;
      return this;
   }

   public String getCanonicalUserId() {
      return canonicalUserId;
   }

   public void setCanonicalUserId(String canonicalUserId) {
      this.canonicalUserId = canonicalUserId;
   }

   public String getOwner() {
      return owner;
   }


   /**
    * Returns false for a null owner; otherwise it checks, case-sensitively, whether the owner name
    * starts with POSE_AS_PREFIX.
    */
   public Boolean isProviderOwner() {
      if (getOwner() == null) {
         return false;
      }
      return getOwner().startsWith(POSE_AS_PREFIX);
   }

   public void setOwner(String owner) {
      this.owner = owner;
   }

   public String getOwnerId() {
      return ownerId;
   }

   public void setOwnerId(String ownerId) {
      this.ownerId = ownerId;
   }


   public static final String POSE_AS_PREFIX = "vcd..system_";

   public S3CredentialType getType() {
      return type;
   }

   public void setType(S3CredentialType type) {
      this.type = type;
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

   public Boolean isActive() {
      return active;
   }

   public void setActive(Boolean active) {
      this.active = active;
   }

   /**
    * Sets true when the text is "Active" or "true" in any case, and false otherwise. For example,
    * "Inactive", "yes" and null all give false, so this overload never leaves the flag null.
    */
   public void setActive(String value) {
      this.active = (VALUE_ACTIVE.equalsIgnoreCase(value) || Boolean.parseBoolean(value));
   }

   public boolean isImmutable() {
      return immutable;
   }

   public void setImmutable(boolean immutable) {
      this.immutable = immutable;
   }

   public Date getCreatedDate() {
      return createdDate;
   }

   public Date getLastAccessDate() {
      return lastAccessDate;
   }

   public void setLastAccessDate(Date lastAccessDate) {
      this.lastAccessDate = lastAccessDate;
   }

   /**
    * Marked with JsonSetter so Jackson uses this method when reading createdDate from JSON.
    */
   @JsonSetter
   public void setCreatedDate(Date createDate) {
      this.createdDate = createDate;
   }

   public String getAppName() {
      return appName;
   }

   public void setAppName(String appName) {
      this.appName = appName;
   }

   /**
    * Lazily creates an empty list and keeps it, so callers can add bucket names straight through
    * the returned list. A serializer that reads through this getter writes an empty list instead
    * of omitting the field.
    */
   public List<String> getAllowedBuckets() {
      if(allowedBuckets == null) {
         allowedBuckets = new ArrayList<>();
      }
      return allowedBuckets;
   }

   public void setAllowedBuckets(List<String> allowedBuckets) {
      this.allowedBuckets = allowedBuckets;
   }

   /**
    * Uses the same lazy creation as getAllowedBuckets; the returned map is the stored one, so
    * entries put into it become part of this credential.
    */
   public Map<String, Object> getExtension() {
      if(extension == null) {
         extension = new HashMap<>();
      }
      return extension;
   }


   public void setExtension(Map<String, Object> extension) {
      this.extension = extension;
   }

   /**
    * Copies the IAM key's id, secret, status and creation date onto a new APP credential. The
    * status string goes through setActive(String), so "Active" becomes true. Tenant, owner and
    * storage identities stay null for the caller to fill.
    */
   public static S3Credential fromAccessKey(AccessKey key) {
      S3Credential appCredential = new S3Credential();
      appCredential.setType(S3CredentialType.APP);
      appCredential.setAccessKey(key.getAccessKeyId());
      appCredential.setSecretKey(key.getSecretAccessKey());
      appCredential.setActive(key.getStatus());
      appCredential.setCreatedDate(key.getCreateDate());
      return appCredential;
   }

   /**
    * Includes the access key but not the secret key or the canonical user id.
    */
   @Override
   public String toString() {
      return "S3Credential{" +
            "tenantId='" + tenantId + '\'' +
            ", storageTenantId='" + storageTenantId + '\'' +
            ", owner='" + owner + '\'' +
            ", ownerId='" + ownerId + '\'' +
            ", storageUserId='" + storageUserId + '\'' +
            ", type=" + type +
            ", immutable=" + immutable +
            ", accessKey='" + accessKey + '\'' +
            ", active=" + active +
            ", createdDate=" + createdDate +
            ", lastAccessDate=" + lastAccessDate +
            ", appName='" + appName + '\'' +
            ", allowedBuckets=" + allowedBuckets +
            ", extension=" + extension +
            ", usedK8sClusters=" + usedK8sClusters +
            '}';
   }

   public List<String> getUsedK8sClusters() {
      return usedK8sClusters;
   }

   public void setUsedK8sClusters(List<String> usedK8sClusters) {
      this.usedK8sClusters = usedK8sClusters;
   }

   /**
    * fromAccessKey always produces APP.
    */
   public enum S3CredentialType {
      USER,
      APP
   }
}
