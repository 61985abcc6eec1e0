/*
 * Pairs two flags about a bucket, exist and ownBucket, both of which stay false until set.
 */
package com.vmware.voss.model.s3;

public class BucketExistence {
   private boolean exist = false;
   private boolean ownBucket = false;
   
   public boolean isExist() {
      return exist;
   }
   public void setExist(boolean exist) {
      this.exist = exist;
   }
   public boolean isOwnBucket() {
      return ownBucket;
   }
   public void setOwnBucket(boolean ownBucket) {
      this.ownBucket = ownBucket;
   }
}
