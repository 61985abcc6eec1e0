/*
 * Adds ECS namespace checks to S3 bucket handling. Creation and deletion first run a
 * cross-namespace bucket name validation. Under the IAM user strategy, ownership is judged by
 * comparing the policy owner id with the current tenant's namespace root URN.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.AccessControlPolicy;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.service.BucketNamespaceValidator;
import com.vmware.voss.service.BucketService;
import com.vmware.voss.util.EcsCommonUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnPlatform(platforms = PlatformType.ECS, type = BucketService.class)
public class EcsBucketService extends S3BucketService {

    @Autowired
    BucketNamespaceValidator bucketNamespaceValidator;

    @Override
    public BucketEx createBucket(BucketEx bucket, StorageUserCredential credential, boolean blocking) {
        // Runs before the base create, so a name clash across namespaces fails with the
        // bucket-already-exists category and no create is attempted.
        bucketNamespaceValidator.validateBucketNameCrossNamespaces(bucket.getName(), credential, ErrorCategory.ECS_BUCKET_ALREADY_EXISTS);
        return super.createBucket(bucket, credential, blocking);
    }

    @Override
    public void deleteBucket(String bucketName) {
        // Deletion validates with the credential from getCredential and reports failures under the
        // operation-not-allowed category.
        bucketNamespaceValidator.validateBucketNameCrossNamespaces(bucketName, getCredential(), ErrorCategory.ECS_BUCKET_OBJECT_OPERATION_NOT_ALLOW);
        super.deleteBucket(bucketName);
    }

    @Override
    protected boolean ownByCurrentTenant(AccessControlPolicy policy) {
        if (EcsCommonUtil.isIamUserStrategy()) {
            return EcsCommonUtil.getEcsNamespaceRootUrn(getCurrentTenantId()).equals(policy.getOwner().getId());
        } else {
            return super.ownByCurrentTenant(policy);
        }
    }

}
