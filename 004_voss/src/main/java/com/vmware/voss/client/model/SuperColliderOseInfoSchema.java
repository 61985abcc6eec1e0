/*
 * Summary record for the ose_info table, named by getTable, describing one platform instance:
 * version, site id, platform name, active tenant, bucket and object totals, used bytes, API
 * version and OSIS platform. Jackson writes most fields under the snake_case names given on them.
 */
package com.vmware.voss.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigInteger;

public class SuperColliderOseInfoSchema extends SuperColliderBaseRequest {
   /**
    * No JsonProperty here, so the JSON name stays version.
    */
   private String version;
   @JsonProperty("vcd_site_id")
   private String vcdSiteId;
   @JsonProperty("platform_name")
   private String platformName;
   /**
    * Counts are boxed Long, so each can be left null when not known.
    */
   @JsonProperty("active_tenant_count")
   private Long activeTenantCount;
   @JsonProperty("total_bucket_count")
   private Long totalBucketCount;
   @JsonProperty("total_object_count")
   private Long totalObjectCount;
   /**
    * BigInteger so the byte total is not bounded by the range of long.
    */
   @JsonProperty("total_used_bytes")
   private BigInteger totalUsedBytes;
   @JsonProperty("vcd_api_version")
   private String vcdAPIVersion;
   @JsonProperty("osis_platform")
   private String osisPlatform;

   /**
    * The empty constructor lets Jackson or a caller create a blank record and fill it through the
    * setters.
    */
   public SuperColliderOseInfoSchema() {
   }

   /**
    * Names the target table; the tenant-level schema returns ose_tenant_info instead.
    */
   @Override
   public String getTable() {
      return "ose_info";
   }

   public String getVersion() {
      return version;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   public String getVcdSiteId() {
      return vcdSiteId;
   }

   public void setVcdSiteId(String vcdSiteId) {
      this.vcdSiteId = vcdSiteId;
   }

   public Long getActiveTenantCount() {
      return activeTenantCount;
   }

   public void setActiveTenantCount(Long activeTenantCount) {
      this.activeTenantCount = activeTenantCount;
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

   public String getPlatformName() {
      return platformName;
   }

   public void setPlatformName(String platformName) {
      this.platformName = platformName;
   }

   public String getVcdAPIVersion() {
      return vcdAPIVersion;
   }

   public void setVcdAPIVersion(String vcdAPIVersion) {
      this.vcdAPIVersion = vcdAPIVersion;
   }

   public String getOsisPlatform() {
      return osisPlatform;
   }

   public void setOsisPlatform(String osisPlatform) {
      this.osisPlatform = osisPlatform;
   }
}
