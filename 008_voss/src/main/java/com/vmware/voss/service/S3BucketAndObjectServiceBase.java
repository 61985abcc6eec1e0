/*
 * Shared base for bucket and object services that works out what the current user may do with a
 * bucket or with an object in it. Subclasses name the entity and fetch its ACL from the S3 side.
 * getPermissions combines that ACL with the local bucket cache, the caller's tenant role and a
 * fallback check with the caller's credential. Other helpers fill the owner of platform-owned
 * buckets from stored bucket info and choose the credential for a bucket or object request.
 */
package com.vmware.voss.service;

import com.vmware.voss.data.model.BucketInfo;
import com.vmware.voss.data.model.BucketType;
import com.vmware.voss.error.NoSuchResourceException;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.model.s3.AccessControlPolicy;
import com.vmware.voss.model.s3.BucketEx;
import com.vmware.voss.model.s3.Owner;
import com.vmware.voss.model.s3.Permission;
import com.vmware.voss.service.impl.S3ServiceBase;
import com.vmware.voss.util.AmazonUtil;
import com.vmware.voss.util.StringHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class S3BucketAndObjectServiceBase extends S3ServiceBase {

    @Autowired
    protected OwnerService ownerService;
    
    @Autowired
    protected RegionMgmtService regionMgmtService;

    private static final Logger logger = LoggerFactory.getLogger(S3BucketAndObjectServiceBase.class);

    /**
     * Checks run in this order. A reserved bucket type gives only RESERVED. An ACL owner with a
     * UUID-shaped ID, combined with a tenant-admin caller, gives FULL_CONTROL and OWNERSHIP.
     * Otherwise the ACL is evaluated for the user. If reading or evaluating the ACL throws, a
     * successful bucket fetch with the caller's credential gives READ, a not-found error is
     * rethrown, and any other failure gives an empty list.
     */
    protected List<Permission> getPermissions(String bucketName, Object... paras) {
        // paras is passed on to getTheRealAcl and must hold at least one element; this assert only
        // runs when assertions are enabled.
        assert paras != null && paras.length > 0;
        try {
            BucketEx ex = bucketHandler.getBucket(bucketName, getCurrentTenantId());
            if (BucketType.isReservedType(ex.getBucketType())) {
                return Collections.singletonList(Permission.RESERVED);
            }
        } catch (NoSuchResourceException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("The {} {} is not in local cache, try get permission directly from platform.", theRealEntityName(), bucketName);
            }
        }

        TenantUser currentUser = getCurrentUser();
        try {
            AccessControlPolicy acp = getTheRealAcl(paras);
            if (ownByCurrentTenant(acp) && TenantUser.Role.TENANT_ADMIN == currentUser.getRole()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("The user {} is the TA of the tenant holds {} with bucket {}. Delegate he/she to have FULL_CONTROL and OWNERSHIP.",
                            currentUser.getName(), theRealEntityName(), bucketName);
                }
                return Arrays.asList(Permission.FULL_CONTROL, Permission.OWNERSHIP);
            }

            // The result is copied into a new ArrayList, so the caller gets a list it can modify.
            return new ArrayList<>(calculatePermissions(acp, currentUser, null));
        } catch (Exception e) {
            try {
                bucketHandler.getBucket(bucketName, getCredential());
                return Collections.singletonList(Permission.READ);
            } catch (Exception ex) {
                if (notFoundError(ex)) {
                    throw ex; // Bucket not found
                }
            }
        }
        return Collections.emptyList();
    }

    /** The entity requires ACL calculation. */
    protected abstract String theRealEntityName();

    /** Get ACL object from S3 server side. */
    protected abstract AccessControlPolicy getTheRealAcl(Object... paras);

    /**
     * Only the form of the owner ID is checked: a UUID-shaped ID returns true and any other ID
     * returns false, and the current tenant is not consulted.
     */
    protected boolean ownByCurrentTenant(AccessControlPolicy acp) {
        String ownerId = acp.getOwner().getId();
        if (StringHelper.isUUID(ownerId)) {
            return true;
        }

        return false;
    }

    /**
     * Fill the exact owner of the buckets stored in the platform.
     */
    protected void fillExactBucketOwner(List<BucketEx> bucketExes) {
        // Each bucket owned by the platform is updated in place. If the stored owner name and ID
        // are both non-blank, they become the owner; otherwise the bucket's tenant becomes the
        // owner ID, with the my-tenant text as display name. Buckets with no stored info keep
        // their owner.
        bucketExes.stream()
            .filter(ex -> isPlatformOwner(ex.getOwner()))
            .forEach(ex -> {
                BucketInfo bi = commonHandler.getBucketInfoByName(ex.getName());
                if (bi == null) {
                    return;
                }
                if (StringUtils.isNotBlank(bi.getOwner()) && StringUtils.isNotBlank(bi.getOwnerId())) {
                    ex.setOwner(new Owner(bi.getOwnerId(), bi.getOwner()));
                } else {
                    ex.setOwner(new Owner(ex.getTenant(), AmazonUtil.fillWithTextMyTenant()));
                }
            });
    }


    /**
     * Credential lookups are wrapped here so subclasses can override them; the object form also
     * takes a versionId.
     */
    protected StorageUserCredential getRequestCredential(String bucketName) {
        return getCredentialForBucket(bucketName);
    }

    protected StorageUserCredential getRequestCredential(String bucketName, String objectName, String versionId) {
        return getCredentialForObject(bucketName, objectName, versionId);
    }

}
