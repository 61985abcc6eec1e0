/*
 * Per-tenant record for the ose_tenant_info table, named by getTable: the tenant's bucket and
 * object counts, used bytes, and upload and download request counts, with snake_case total fields
 * alongside them. The nested Request groups the two request counters.
 */
package com.vmware.voss.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigInteger;

public class SuperColliderOseTenantInfoSchema extends SuperColliderBaseRequest {
   /**
    * These five fields carry no JsonProperty, so Jackson uses their camelCase property names,
    * unlike the snake_case totals below.
    */
   private String tenantId;
   private Long bucketCount;
   private Long objectCount;
   /**
    * BigInteger so byte counts are not bounded by the range of long.
    */
   private BigInteger usedBytes;
   private Request request;
   /**
    * Totals are boxed Long or BigInteger, so any of them can be left null.
    */
   @JsonProperty("total_bucket_count")
   private Long totalBucketCount;
   @JsonProperty("total_object_count")
   private Long totalObjectCount;
   @JsonProperty("total_used_bytes")
   private BigInteger totalUsedBytes;

   public SuperColliderOseTenantInfoSchema() {
   }

   public Long getTotalBucketCount() {
      return totalBucketCount;
   }

   public void setTotalBucketCount(Long totalBucketCount) {
      this.totalBucketCount = totalBucketCount;
   }

   public Long getTotalObjectCount() {
      return totalObjectCount;
   }

   public void setTotalObjectCount(Long totalObjectCount) {
      this.totalObjectCount = totalObjectCount;
   }

   public BigInteger getTotalUsedBytes() {
      return totalUsedBytes;
   }

   public void setTotalUsedBytes(BigInteger totalUsedBytes) {
      this.totalUsedBytes = totalUsedBytes;
   }

   @Override
   public String getTable() {
      return "ose_tenant_info";
   }

   public String getTenantId() {
      return tenantId;
   }

   public void setTenantId(String tenantId) {
      this.tenantId = tenantId;
   }

   public Long getBucketCount() {
      return bucketCount;
   }

   public void setBucketCount(Long bucketCount) {
      this.bucketCount = bucketCount;
   }

   public Long getObjectCount() {
      return objectCount;
   }

   public void setObjectCount(Long objectCount) {
      this.objectCount = objectCount;
   }

   public BigInteger getUsedBytes() {
      return usedBytes;
   }

   public void setUsedBytes(BigInteger usedBytes) {
      this.usedBytes = usedBytes;
   }

   public Request getRequest() {
      return request;
   }

   public void setRequest(Request request) {
      this.request = request;
   }

   public static class Request {
      private Long downloadCount;
      private Long uploadCount;

      /**
       * Leaves both counts null.
       */
      public Request() {
      }

      /**
       * Argument order is upload then download, the reverse of the field order; Request(5L, 2L)
       * gives uploadCount 5 and downloadCount 2.
       */
      public Request(Long upload, Long download) {
         this.downloadCount = download;
         this.uploadCount = upload;
      }

      public Long getDownloadCount() {
         return downloadCount;
      }

      public void setDownloadCount(Long downloadCount) {
         this.downloadCount = downloadCount;
      }

      public Long getUploadCount() {
         return uploadCount;
      }

      public void setUploadCount(Long uploadCount) {
         this.uploadCount = uploadCount;
      }
   }
}
