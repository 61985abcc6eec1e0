/*
 * Binds a namespace's billing data from JSON. It holds namespace-wide totals for objects, size,
 * deleted data and multipart upload parts, along with paging and time markers. It also holds a
 * per-bucket list of BucketBillingInfo, each with its own totals and tags. getTotalBytes combines
 * the total size and its unit into a byte count using steps of 1024, and getBucketCount counts the
 * bucket entries, treating a missing list as zero.
 */
package com.vmware.voss.client.impl.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.util.Strings;

public class NamespaceBillingInfo {
   /**
    * Boxed zero shared by the null fallbacks in getTotalBytes and getBucketCount.
    */
   private static final Long ZERO = 0L;
   /**
    * Binary step: each unit is 1024 times the one below it.
    */
   private static final int K_UNIT = 1024;
   @JsonProperty("bucket_billing_info")
   private List<BucketBillingInfo> bucketBillingInfoList;
   /**
    * Has no annotation, so it binds under the name namespace.
    */
   private String namespace;
   /**
    * Paging marker taken from the response; this class only holds it.
    */
   @JsonProperty("next_marker")
   private String nextMarker;
   @JsonProperty("sample_time")
   private String sampleTime;
   @JsonProperty("uptodate_till")
   private String upToDateTill;
   @JsonProperty("total_size_deleted")
   private Double totalSizeDeleted;
   @JsonProperty("total_objects_deleted")
   private Long totalObjectsDeleted;
   @JsonProperty("total_mpu_parts")
   private Long totalMpuParts;
   /**
    * The multipart size is a string, unlike total_size, so getTotalBytes does not use it.
    */
   @JsonProperty("total_mpu_size")
   private String totalMpuSize;
   @JsonProperty("total_objects")
   private Long totalObjects;
   /**
    * Paired with total_size_unit; read the two together through getTotalBytes.
    */
   @JsonProperty("total_size")
   private Double totalSize;
   @JsonProperty("total_size_unit")
   private String totalSizeUnit;

   public Double getTotalSizeDeleted() {
      return totalSizeDeleted;
   }

   public void setTotalSizeDeleted(final Double totalSizeDeleted) {
      this.totalSizeDeleted = totalSizeDeleted;
   }

   public Long getTotalObjectsDeleted() {
      return totalObjectsDeleted;
   }

   public void setTotalObjectsDeleted(final Long totalObjectsDeleted) {
      this.totalObjectsDeleted = totalObjectsDeleted;
   }

   public Long getTotalObjects() {
      return totalObjects;
   }

   public void setTotalObjects(final Long totalObjects) {
      this.totalObjects = totalObjects;
   }

   public Double getTotalSize() {
      return totalSize;
   }

   public void setTotalSize(final Double totalSize) {
      this.totalSize = totalSize;
   }

   public String getTotalSizeUnit() {
      return totalSizeUnit;
   }

   public void setTotalSizeUnit(final String totalSizeUnit) {
      this.totalSizeUnit = totalSizeUnit;
   }

   /**
    * Helper method to get the total size field as bytes, converted according to the total size unit.
    *
    * @return the total size in bytes
    */
   public Long getTotalBytes() {
      // The unit must match a SizeUnit constant name exactly, including case, because Enum.valueOf
      // throws IllegalArgumentException for any other non-blank text.
      String sizeUnit = this.getTotalSizeUnit();

      // A null size counts as zero, so the result is 0 instead of a NullPointerException.
      double totalBytes = this.getTotalSize() == null ? ZERO : this.getTotalSize();

      // A blank unit means the size is taken as is.
      if (Strings.isBlank(sizeUnit)) {
         // The cast truncates, so a size of 1.7 with a blank unit gives 1.
         return (long) totalBytes;
      }

      // Example: total_size 1.5 with unit GB gives 1.5 × 1024 × 1024 × 1024 = 1610612736 bytes,
      // and 0.5 with KB gives 512. A constant without a case below leaves the number unchanged.
      switch (SizeUnit.valueOf(sizeUnit)) {
         case GB:
            totalBytes = totalBytes * K_UNIT * K_UNIT * K_UNIT;
            break;
         case MB:
            totalBytes = totalBytes * K_UNIT * K_UNIT;
            break;
         case KB:
            totalBytes = totalBytes * K_UNIT;
            break;
      }

      // Truncation also applies here, and a double beyond the long range becomes Long.MAX_VALUE.
      return (long) totalBytes;
   }

   public Long getBucketCount() {
      // CollectionUtils.isEmpty is true for both null and an empty list, so either case yields 0.
      if (CollectionUtils.isEmpty(this.getBucketBillingInfoList())) {
         return ZERO;
      }
      return (long) this.getBucketBillingInfoList().size();
   }

   public List<BucketBillingInfo> getBucketBillingInfoList() {
      return this.bucketBillingInfoList;
   }

   public void setBucketBillingInfoList(final List<BucketBillingInfo> bucketBillingInfoList) {
      this.bucketBillingInfoList = bucketBillingInfoList;
   }

   public String getNamespace() {
      return this.namespace;
   }

   public void setNamespace(final String namespace) {
      this.namespace = namespace;
   }

   public String getNextMarker() {
      return this.nextMarker;
   }

   public void setNextMarker(final String nextMarker) {
      this.nextMarker = nextMarker;
   }

   public String getSampleTime() {
      return this.sampleTime;
   }

   public void setSampleTime(final String sampleTime) {
      this.sampleTime = sampleTime;
   }

   public String getUpToDateTill() {
      return this.upToDateTill;
   }

   public void setUpToDateTill(final String upToDateTill) {
      this.upToDateTill = upToDateTill;
   }

   public Long getTotalMpuParts() {
      return this.totalMpuParts;
   }

   public void setTotalMpuParts(final Long totalMpuParts) {
      this.totalMpuParts = totalMpuParts;
   }

   public String getTotalMpuSize() {
      return this.totalMpuSize;
   }

   public void setTotalMpuSize(final String totalMpuSize) {
      this.totalMpuSize = totalMpuSize;
   }

   /**
    * Holds one bucket's totals in the same shape as the namespace totals, plus the bucket name,
    * its vpool id and its tag set.
    */
   public static class BucketBillingInfo {
      private String name;
      @JsonProperty("vpool_id")
      private String vpoolId;
      @JsonProperty("total_size_deleted")
      private Double totalSizeDeleted;
      @JsonProperty("total_objects_deleted")
      private Long totalObjectsDeleted;
      @JsonProperty("total_mpu_parts")
      private Long totalMpuParts;
      @JsonProperty("total_mpu_size")
      private String totalMpuSize;
      @JsonProperty("total_objects")
      private Long totalObjects;
      @JsonProperty("total_size")
      private Double totalSize;
      /**
       * There is no byte conversion at bucket level, so total_size here stays in this unit.
       */
      @JsonProperty("total_size_unit")
      private String totalSizeUnit;
      /**
       * Bound from the capitalized JSON name "TagSet", unlike the snake_case names around it.
       */
      @JsonProperty("TagSet")
      private List<Tag> tagSet;

      public Double getTotalSizeDeleted() {
         return totalSizeDeleted;
      }

      public void setTotalSizeDeleted(final Double totalSizeDeleted) {
         this.totalSizeDeleted = totalSizeDeleted;
      }

      public Long getTotalObjectsDeleted() {
         return totalObjectsDeleted;
      }

      public void setTotalObjectsDeleted(final Long totalObjectsDeleted) {
         this.totalObjectsDeleted = totalObjectsDeleted;
      }

      public Long getTotalObjects() {
         return totalObjects;
      }

      public void setTotalObjects(final Long totalObjects) {
         this.totalObjects = totalObjects;
      }

      public Double getTotalSize() {
         return totalSize;
      }

      public void setTotalSize(final Double totalSize) {
         this.totalSize = totalSize;
      }

      public String getTotalSizeUnit() {
         return totalSizeUnit;
      }

      public void setTotalSizeUnit(final String totalSizeUnit) {
         this.totalSizeUnit = totalSizeUnit;
      }

      public String getName() {
         return this.name;
      }

      public String getVpoolId() {
         return this.vpoolId;
      }

      public void setVpoolId(final String vpoolId) {
         this.vpoolId = vpoolId;
      }

      public List<Tag> getTagSet() {
         return this.tagSet;
      }

      public void setTagSet(final List<Tag> tagSet) {
         this.tagSet = tagSet;
      }

      public Long getTotalMpuParts() {
         return this.totalMpuParts;
      }

      public void setTotalMpuParts(final Long totalMpuParts) {
         this.totalMpuParts = totalMpuParts;
      }

      public String getTotalMpuSize() {
         return this.totalMpuSize;
      }

      public void setTotalMpuSize(final String totalMpuSize) {
         this.totalMpuSize = totalMpuSize;
      }

      /**
       * A key and value pair, bound under the plain names key and value.
       */
      public static class Tag {
         private String key;
         private String value;

         public String getKey() {
            return this.key;
         }

         public void setKey(final String key) {
            this.key = key;
         }

         public String getValue() {
            return this.value;
         }

         public void setValue(final String value) {
            this.value = value;
         }
      }
   }
}
