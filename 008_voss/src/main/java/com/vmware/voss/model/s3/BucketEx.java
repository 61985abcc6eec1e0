/*
 * Extends Bucket with the properties the service keeps for a bucket: tenant, path, owner, region,
 * usage counters, encryption, type, catalog and sharing status, custom metadata, ACL and
 * object-lock settings. The DataType annotation lists which of these properties can be filtered
 * and sorted on. Fields marked JsonIgnore, such as the encryption details, ACL and custom
 * metadata, are left out of JSON, and null fields are omitted. Instances come from the no-argument
 * constructor, fromName or fromMeta.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.voss.converter.S3EntityConverter;
import com.vmware.voss.data.model.BucketType;
import com.vmware.voss.data.model.CatalogStatus;
import com.vmware.voss.model.DataType;
import com.vmware.voss.model.SharingStatus;
import com.vmware.voss.model.Visitable;
import com.vmware.voss.model.internal.BucketList;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.util.StorageClientHelper;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

@JsonInclude(JsonInclude.Include.NON_NULL)
@DataType(value = "bucket", filterProperties = { "name", "tenant", "path", "owner", "ownerId", "region", "creationDate", "lastModified",
      "objectCount", "usedBytes", "bucketType", "sharingStatus", "catalogStatus" }, sortableProperties = { "name", "tenant", "path", "owner",
      "ownerId", "region", "creationDate", "lastModified", "objectCount", "usedBytes", "bucketType", "sharingStatus", "catalogStatus" })
public class BucketEx extends Bucket implements Visitable, PropertyAware {

   private String path;
   private String tenant;
   private Owner owner;
   private String storageUserId;
   private String region;
   // objectCount is boxed, so null means unknown and is omitted from JSON; usedBytes is a
   // primitive, is always serialized and defaults to 0.
   private Long objectCount;
   private long usedBytes;
   @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
   private Date lastModified;
   private String s3Href;
   private String s3AltHref;
   // Set only through setEncryption, never on its own.
   private boolean encrypted;
   @JsonIgnore
   private String encryption;
   @JsonIgnore
   private String encryptionAlgorithm;
   // Defaults to NORMAL. READ_ONLY means the value is written to JSON but ignored when JSON is
   // read, so incoming JSON cannot change it.
   @JsonProperty(access = JsonProperty.Access.READ_ONLY)
   private BucketType bucketType = BucketType.NORMAL;
   private CatalogStatus catalogStatus;
   private SharingStatus sharingStatus;
   @JsonIgnore
   private TreeMap<String, String> customMetadata;
   @JsonIgnore
   private AclSetting aclSetting;
   private Boolean objectLock;
   @JsonIgnore
   private Boolean objectLockRuleSet;
   @JsonIgnore
   private boolean isCreated;

   public BucketEx() {
   }

   public String getPath() {
      return path;
   }

   public void setPath(String path) {
      this.path = path;
   }

   public String getTenant() {
      return tenant;
   }

   public void setTenant(String tenant) {
      this.tenant = tenant;
   }

   public Owner getOwner() {
      return owner;
   }

   public void setOwner(Owner owner) {
      this.owner = owner;
   }

   public String getStorageUserId() {
      return storageUserId;
   }

   public void setStorageUserId(String storageUserId) {
      this.storageUserId = storageUserId;
   }

   public String getRegion() {
      return region;
   }

   public void setRegion(String region) {
      this.region = region;
   }

   public Long getObjectCount() {
      return objectCount;
   }

   public void setObjectCount(Long objectCount) {
      this.objectCount = objectCount;
   }

   public long getUsedBytes() {
      return usedBytes;
   }

   public void setUsedBytes(long usedBytes) {
      this.usedBytes = usedBytes;
   }

   public Date getLastModified() {
      return lastModified;
   }

   public void setLastModified(Date lastModified) {
      this.lastModified = lastModified;
   }

   // Derived from bucketType and serialized as a read-only property with no backing field.
   @JsonProperty(access = JsonProperty.Access.READ_ONLY)
   public boolean isReserved() {
      return BucketType.isReservedType(bucketType);
   }

   public BucketType getBucketType() {
      return bucketType;
   }

   public void setBucketType(BucketType bucketType) {
      this.bucketType = bucketType;
   }

   public String getS3Href() {
      return s3Href;
   }

   public void setS3Href(String s3Href) {
      this.s3Href = s3Href;
   }

   public String getS3AltHref() {
      return s3AltHref;
   }

   public void setS3AltHref(String s3AltHref) {
      this.s3AltHref = s3AltHref;
   }

   public boolean isEncrypted() {
      return encrypted;
   }

   public String getEncryption() {
      return encryption;
   }

   // Sets both values together and derives encrypted from encryption. A null, empty or
   // whitespace-only encryption such as "  " leaves the bucket unencrypted, whatever algorithm is
   // given.
   public void setEncryption(String encryption, String encryptionAlgorithm) {
      this.encryption = encryption;
      this.encryptionAlgorithm = encryptionAlgorithm;
      this.encrypted = StringUtils.isNotBlank(encryption);
   }

   public String getEncryptionAlgorithm() {
      return encryptionAlgorithm;
   }

   public CatalogStatus getCatalogStatus() {
      return catalogStatus;
   }

   public void setCatalogStatus(CatalogStatus catalogStatus) {
      this.catalogStatus = catalogStatus;
   }

   public SharingStatus getSharingStatus() {
      return sharingStatus;
   }

   public void setSharingStatus(SharingStatus sharingStatus) {
      this.sharingStatus = sharingStatus;
   }

   // The map is created on first use, so callers always get a modifiable map; TreeMap keeps its
   // keys in sorted order.
   public Map<String, String> getCustomMetadata() {
      if (this.customMetadata == null) {
         this.customMetadata = new TreeMap<>();
      }
      return customMetadata;
   }

   // Replaces the map's contents rather than its reference, so the stored map stays a TreeMap and
   // later changes to the argument do not reach this bucket.
   public void setCustomMetadata(final Map<String, String> metadata) {
      this.getCustomMetadata().clear();
      this.getCustomMetadata().putAll(metadata);
   }

   public AclSetting getAclSetting() {
      return this.aclSetting;
   }

   public void setAclSetting(AclSetting aclSetting) {
      this.aclSetting = aclSetting;
   }

   public Boolean getObjectLock() {
      return objectLock;
   }

   public void setObjectLock(Boolean objectLock) {
      this.objectLock = objectLock;
   }

   public Boolean getObjectLockRuleSet() {
      return objectLockRuleSet;
   }

   public void setObjectLockRuleSet(Boolean objectLockRuleSet) {
      this.objectLockRuleSet = objectLockRuleSet;
   }

   public boolean isCreated() {
      return isCreated;
   }

   public void setCreated(boolean isCreated) {
      this.isCreated = isCreated;
   }

   // Builds a bucket that carries only its name, with every other field at its default.
   public static BucketEx fromName(final String name) {
      final BucketEx bucket = new BucketEx();
      bucket.setName(name);
      return bucket;
   }

   // The creation date is set only when the metadata has a create time, read as epoch
   // milliseconds. Owner and tenant come from the credential rather than the metadata, and the
   // path is built from the platform name and the bucket name.
   public static BucketEx fromMeta(final String platformName, final BucketList.BucketMeta meta, final StorageUserCredential c) {
      final BucketEx bucket = new BucketEx();
      bucket.setName(meta.getBucketName());
      if (meta.getCreateTime() != null) {
         bucket.setCreationDate(new Date(meta.getCreateTime().longValue()));
      }
      bucket.setOwner(S3EntityConverter.toOwner(c.getUserId(), c.getUsername()));
      bucket.setTenant(c.getTenantId());
      bucket.setPath(StorageClientHelper.getBucketPath(platformName, bucket.getName()));
      if (meta.getRegion() != null) {
         bucket.setRegion(meta.getRegion());
      }
      return bucket;
   }

   // Joins tenant and name with a slash, so tenant "t1" and bucket "logs" give "t1/logs";
   // JsonIgnore keeps the value out of JSON.
   @JsonIgnore
   public String getLegacyPath() {
      return tenant + "/" + this.getName();
   }

}
