/*
 * Carries a user id and that user's bucket metadata. getBuckets creates an empty list on first
 * read, so it never returns null. The nested BucketMeta keeps its creation time as text and parses
 * it to a Long when read.
 */
package com.vmware.voss.model.internal;

import java.util.ArrayList;
import java.util.List;

public class BucketList {
   private String userId;
   private List<BucketMeta> buckets;

   public String getUserId() {
      return userId;
   }

   public void setUserId(String userId) {
      this.userId = userId;
   }

   public List<BucketMeta> getBuckets() {
      if (buckets == null) {
         buckets = new ArrayList<>(0);
      }
      return buckets;
   }

   public void setBuckets(List<BucketMeta> buckets) {
      this.buckets = buckets;
   }

   public static class BucketMeta {
      private String bucketName;
      private String createTime;
      private String region;

      public String getBucketName() {
         return bucketName;

      }

      /**
       * Parses on every call: null stays null, "42" gives 42L, and text that is not a number
       * throws NumberFormatException at read time rather than when it is set.
       */
      public Long getCreateTime() {
         return createTime == null ? null : Long.parseLong(createTime);

      }

      public void setBucketName(String bucketName) {
         this.bucketName = bucketName;
      }

      public void setCreateTime(String createTime) {
         this.createTime = createTime;
      }

      public String getRegion() {
         return region;
      }

      public void setRegion(String region) {
         this.region = region;
      }
   }
}
