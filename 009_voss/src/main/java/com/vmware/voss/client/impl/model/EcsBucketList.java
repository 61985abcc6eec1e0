package com.vmware.voss.client.impl.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.voss.model.internal.BucketList;
import com.vmware.voss.util.DateTimeHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Buckets of one namespace as returned by /object/bucket, bound from the "object_bucket" array.
 */
public class EcsBucketList {
   @JsonProperty("object_bucket")
   private List<BucketMeta> objectBucket;

   /**
    * Never returns null. An absent "object_bucket" list becomes an empty list that is kept on this
    * object.
    */
   public List<BucketMeta> getObjectBucket() {
      if (this.objectBucket == null) {
         this.objectBucket = new ArrayList<>();
      }
      return this.objectBucket;
   }

   public void setObjectBucket(final List<BucketMeta> objectBucket) {
      this.objectBucket = objectBucket;
   }

   /**
    * One bucket entry: its name, its owner (the object user id, "user@namespace") and its
    * creation time as ISO 8601 text.
    */
   public static class BucketMeta {
      @JsonProperty("name")
      private String name;
      @JsonProperty("owner")
      private String owner;
      @JsonProperty("created")
      private String created;

      public String getName() {
         return this.name;
      }

      public void setName(final String name) {
         this.name = name;
      }

      public String getOwner() {
         return this.owner;
      }

      public void setOwner(final String owner) {
         this.owner = owner;
      }

      public String getCreated() {
         return this.created;
      }

      public void setCreated(final String created) {
         this.created = created;
      }

      /**
       * Maps to the platform-neutral bucket meta, with the creation time as epoch milliseconds.
       * A missing or unreadable creation time leaves it unset; the region is never set.
       */
      public BucketList.BucketMeta toBucketMeta() {
         BucketList.BucketMeta meta = new BucketList.BucketMeta();
         meta.setBucketName(this.name);
         Date createdDate = null;
         try {
            createdDate = DateTimeHelper.fromISO8601(this.created);
         } catch (IllegalArgumentException e) {
            // keep the bucket listed without a creation time
         }
         meta.setCreateTime(createdDate == null ? null : String.valueOf(createdDate.getTime()));
         return meta;
      }
   }
}
