/*
 * Totals storage usage across sites and organizations: the site and organization counts come from
 * the constructor, and sumStorageUsages adds each usage's bucket, object and byte counts onto the
 * running totals.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AggregatedUsage {
   private Long siteCount;
   private Long orgCount;
   /**
    * The three storage totals start at zero so the first sum can add to them without a null; the
    * two counts have no default, but the constructor sets both.
    */
   private Long usedBytes = 0L;
   private Long objectCount = 0L;
   private Long bucketCount = 0L;

   public AggregatedUsage(long siteCount, long orgCount) {
      setSiteCount(siteCount);
      setOrgCount(orgCount);
   }

   public Long getSiteCount() {
      return siteCount;
   }

   public void setSiteCount(Long siteCount) {
      this.siteCount = siteCount;
   }

   public Long getOrgCount() {
      return orgCount;
   }

   public void setOrgCount(Long orgCount) {
      this.orgCount = orgCount;
   }

   public Long getUsedBytes() {
      return usedBytes;
   }

   public void setUsedBytes(Long usedBytes) {
      this.usedBytes = usedBytes;
   }

   public Long getObjectCount() {
      return objectCount;
   }

   public void setObjectCount(Long objectCount) {
      this.objectCount = objectCount;
   }

   public Long getBucketCount() {
      return bucketCount;
   }

   public void setBucketCount(Long bucketCount) {
      this.bucketCount = bucketCount;
   }

   /**
    * Adds onto the existing totals, so calling it twice with the same list counts each usage
    * twice.
    */
   public void sumStorageUsages(List<CommonUsage> usages) {
      usages.forEach(usage -> {
         setBucketCount(getBucketCount() + usage.getBucketCount());
         setObjectCount(getObjectCount() + usage.getObjectCount());
         setUsedBytes(getUsedBytes() + usage.getUsedBytes());
      });
   }
}
