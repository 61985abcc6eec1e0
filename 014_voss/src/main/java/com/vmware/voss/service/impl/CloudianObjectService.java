/*
 * Object-level counterpart of the bucket rules for the Cloudian platform. Group canned ACLs on an
 * object become an explicit policy, and permission checks permit the current storage tenant's
 * whole-tenant ID. The policy is first built with no owner, using the tenant taken from the bucket
 * name. The owner is then filled in for the object and version before the policy is applied.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.model.CannedAcl;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.s3.AccessControlPolicy;
import com.vmware.voss.model.s3.Permission;
import com.vmware.voss.service.StorageObjectService;
import com.vmware.voss.util.IdUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
@ConditionalOnPlatform(platforms = PlatformType.CLOUDIAN, type = StorageObjectService.class)
public class CloudianObjectService extends S3ObjectService {

    @Override
    public void setObjectAcl(String bucketName, String objectName, CannedAcl cannedAcl, String versionId,
            boolean isRequesterPays) {
        if (cannedAcl == CannedAcl.GROUP_READ || cannedAcl == CannedAcl.GROUP_READ_WRITE) {
            AccessControlPolicy policy = getAclService()
                    .exchangeGroupCannedAclToPolicy(cannedAcl, null, getTenantIdFromBucket(bucketName));
            // Supplies the owner passed as null above; the returned policy replaces the local one,
            // so the owner-filled policy is what gets sent.
            policy = fillPolicyOwner(bucketName, objectName, true, versionId, policy);
            super.setObjectAcl(bucketName, objectName, policy, true, versionId, isRequesterPays);
        } else {
            // Other canned ACLs are passed to the parent as they are.
            super.setObjectAcl(bucketName, objectName, cannedAcl, versionId, isRequesterPays);
        }
    }

    @Override
    protected Collection<Permission> calculatePermissions(final AccessControlPolicy acp,
            final TenantUser currentUser, Set<String> specialIdsToPermit) {
        // As with buckets, a caller's non-null set is changed in place, and a null set becomes a
        // new one.
        if (specialIdsToPermit == null) {
            specialIdsToPermit = new HashSet<>();
        }
        specialIdsToPermit.add(IdUtils.getIdForWholeTenant(getCurrentStorageTenant()));
        return super.calculatePermissions(acp, currentUser, specialIdsToPermit);
    }

}
