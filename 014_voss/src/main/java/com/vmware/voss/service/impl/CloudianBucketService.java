/*
 * Specializes bucket ACL handling and permission checks for the Cloudian platform. Group canned
 * ACLs are not sent as canned values. The ACL service turns them into a full policy from the
 * bucket's owner and tenant, and the parent's policy-based setter applies it. Permission
 * calculation adds the current storage tenant's whole-tenant ID to the permitted special IDs.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.model.CannedAcl;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.s3.AccessControlPolicy;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.model.s3.Permission;
import com.vmware.voss.service.BucketService;
import com.vmware.voss.util.IdUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
@ConditionalOnPlatform(platforms = PlatformType.CLOUDIAN, type = BucketService.class)
public class CloudianBucketService extends S3BucketService {

    @Override
    public void setBucketAcl(String bucketName, CannedAcl cannedAcl) {
        if (cannedAcl == CannedAcl.GROUP_READ || cannedAcl == CannedAcl.GROUP_READ_WRITE) {
            // The bucket is fetched first because the policy needs its owner and tenant.
            BucketEx bucket = bucketHandler.getBucket(bucketName, getTenantIdFromBucket(bucketName));
            AccessControlPolicy policy = getAclService().exchangeGroupCannedAclToPolicy(cannedAcl, bucket.getOwner(),
                    bucket.getTenant());
            super.setBucketAcl(bucketName, policy, true);
        } else {
            // All other canned ACLs go to the parent unchanged.
            super.setBucketAcl(bucketName, cannedAcl);
        }
    }

    @Override
    protected Collection<Permission> calculatePermissions(final AccessControlPolicy acp,
            final TenantUser currentUser, Set<String> specialIdsToPermit) {
        // A null set is replaced with a new one. A caller's non-null set is modified in place, so
        // the added ID stays in it after the call.
        if (specialIdsToPermit == null) {
            specialIdsToPermit = new HashSet<>();
        }
        specialIdsToPermit.add(IdUtils.getIdForWholeTenant(getCurrentStorageTenant()));
        return super.calculatePermissions(acp, currentUser, specialIdsToPermit);
    }
}
