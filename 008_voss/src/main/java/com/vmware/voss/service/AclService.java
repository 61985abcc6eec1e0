package com.vmware.voss.service;

import com.vmware.voss.model.CannedAcl;
import com.vmware.voss.model.s3.AccessControlPolicy;
import com.vmware.voss.model.s3.Owner;

/**
 * Resolves grantee IDs in access control policies between S3 canonical IDs and VCD user IDs.
 */
public interface AclService {

    /**
     * Fill ACL with canonical IDs of the grantees.
     *
     * @param acp The original parsed ACP from request XML.
     * @param bucketName The bucket that will hold one or more objects.
     */
    AccessControlPolicy fillACLWithCanonicalIds(AccessControlPolicy acp, String acl, String bucketName);

    /**
     * Fill ACL with canonical IDs of the grantees.
     *
     * @param acp The original parsed ACP from request XML.
     * @param bucketName The bucket that will hold one or more objects.
     */
    AccessControlPolicy fillACLWithCanonicalIds(AccessControlPolicy acp, String bucketName);

    /**
     * Convert grantees of the ACP from S3 user IDs to VCD user IDs.
     * @param acp
     * @return converted ACP
     */
    AccessControlPolicy fillACLWithVcdIds(AccessControlPolicy acp);

    /**
     * Builds an access control policy for the given owner from a group canned ACL, under the given
     * policyId.
     */
    AccessControlPolicy exchangeGroupCannedAclToPolicy(
            CannedAcl cannedAcl, Owner owner, String policyId);
}
