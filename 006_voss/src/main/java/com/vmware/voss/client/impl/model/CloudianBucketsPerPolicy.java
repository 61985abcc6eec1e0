package com.vmware.voss.client.impl.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of bppolicy/bucketsperpolicy: a storage policy id and the names of the buckets that
 * use it.
 */
public final class CloudianBucketsPerPolicy {

   private String policyId;
   private List<String> buckets;

   public String getPolicyId() {
      return policyId;
   }

   public void setPolicyId(String policyId) {
      this.policyId = policyId;
   }

   /**
    * Never returns null, since callers collect these lists into a map that rejects null values. A
    * policy sent without buckets gets an empty list, which is kept.
    */
   public List<String> getBuckets() {
      if (buckets == null) {
         buckets = new ArrayList<>();
      }
      return buckets;
   }

   public void setBuckets(List<String> buckets) {
      this.buckets = buckets;
   }
}
