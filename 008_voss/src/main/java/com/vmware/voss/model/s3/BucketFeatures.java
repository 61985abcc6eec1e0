/*
 * Takes an immutable snapshot of a BucketInfo: its owner id and type, plus encryption and
 * object-lock values read from its metadata map under fixed keys. A missing key leaves the
 * matching string field null. objectLock is true only when the stored value is "true" in any
 * letter case, and an absent value gives false.
 */
package com.vmware.voss.model.s3;

import com.vmware.voss.data.model.BucketInfo;
import com.vmware.voss.data.model.BucketType;

public class BucketFeatures {
   private final String ownerId;
   private final String encryption;
   private final String sseCKey;
   private final String sseCKeyMd5;
   private final BucketType bucketType;
   private final boolean objectLock;

   public BucketFeatures(BucketInfo bucketInfo) {
      ownerId = bucketInfo.getOwnerId();
      bucketType = bucketInfo.getBucketType();
      objectLock = Boolean.parseBoolean(bucketInfo.getMetadata().get("x-vmware-object-lock"));
      this.encryption = bucketInfo.getMetadata().get("x-vmware-encryption");
      this.sseCKey = bucketInfo.getMetadata().get("x-vmware-encryption-oek");
      this.sseCKeyMd5 = bucketInfo.getMetadata().get("x-vmware-encryption-key-md5");
   }

   public String getOwnerId() {
      return ownerId;
   }

   public String getEncryption() {
      return encryption;
   }

   public BucketType getBucketType() {
      return bucketType;
   }

   public boolean isObjectLock() {
      return objectLock;
   }

   public String getSseCKey() {
      return sseCKey;
   }

   public String getSseCKeyMd5() {
      return sseCKeyMd5;
   }
}
