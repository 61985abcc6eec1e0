/*
 * Runs a cross-namespace bucket-name check before the base S3 create and delete. The validator is
 * given an error category for each operation: OSIS_BUCKET_ALREADY_EXISTS on create, and
 * OSIS_BUCKET_OBJECT_OPERATION_NOT_ALLOW on delete.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.service.BucketNamespaceValidator;
import com.vmware.voss.service.BucketService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

//@formatter:off

@Service
@ConditionalOnPlatform(platforms = PlatformType.OSIS, type = BucketService.class)
public class OsisBucketService extends S3BucketService {

   @Autowired
   BucketNamespaceValidator bucketNamespaceValidator;

   @Override
   public BucketEx createBucket(BucketEx bucket, StorageUserCredential cred) {
      // The check uses the credential passed in by the caller, and it runs before the base service
      // creates anything.
      bucketNamespaceValidator.validateBucketNameCrossNamespaces(bucket.getName(), cred, ErrorCategory.OSIS_BUCKET_ALREADY_EXISTS);
      return super.createBucket(bucket, cred);
   }

   @Override
   public void deleteBucket(String bucketName) {
      // Delete has no credential parameter, so the service's current credential from
      // getCredential() is used for the check.
      bucketNamespaceValidator.validateBucketNameCrossNamespaces(bucketName, getCredential(), ErrorCategory.OSIS_BUCKET_OBJECT_OPERATION_NOT_ALLOW);
      super.deleteBucket(bucketName);
   }
}
