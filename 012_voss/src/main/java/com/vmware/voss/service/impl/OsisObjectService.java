/*
 * Runs the cross-namespace bucket-name check before the base S3 object create and delete. Both use
 * OSIS_BUCKET_OBJECT_OPERATION_NOT_ALLOW as the error category.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.ObjectBriefEx;
import com.vmware.voss.service.BucketNamespaceValidator;
import com.vmware.voss.service.BucketService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

//@formatter:off

@Service
@ConditionalOnPlatform(platforms = PlatformType.OSIS, type = BucketService.class)
public class OsisObjectService extends S3ObjectService {

   @Autowired
   BucketNamespaceValidator bucketNamespaceValidator;

   @Override
   public ObjectBriefEx createObject(String bucketName, ObjectBriefEx object, boolean overwrite, StorageUserCredential owner) {
      // The name is checked with the service's current credential, not the owner argument, before
      // the base create runs.
      bucketNamespaceValidator.validateBucketNameCrossNamespaces(bucketName, getCredential(), ErrorCategory.OSIS_BUCKET_OBJECT_OPERATION_NOT_ALLOW);
      return super.createObject(bucketName, object, overwrite, owner);
   }

   @Override
   public void deleteObject(String bucketName, ObjectBriefEx object) {
      // Same check as createObject, done before the base delete.
      bucketNamespaceValidator.validateBucketNameCrossNamespaces(bucketName, getCredential(), ErrorCategory.OSIS_BUCKET_OBJECT_OPERATION_NOT_ALLOW);
      super.deleteObject(bucketName, object);
   }
}
