package com.vmware.voss.service;

import com.vmware.voss.model.internal.AclBaseEntity;
import com.vmware.voss.model.internal.UserMapping;
import com.vmware.voss.model.s3.Owner;

/**
 * Resolves owner identity and display names for buckets, objects and ACL entities.
 */
public interface OwnerService {
    /**
     * Overload without ignoreMissing; see the two-argument form.
     */
    void handleDisplayName(Owner owner);

    /**
     * Form an Owner unit by the po unit plus the current tenant name/id
     * @param vcdCanonicalId
     * @param displayName
     * @param tenantId
     */
    Owner formOwnerFromPO(String vcdCanonicalId, String displayName, String tenantId);

    /**
     * Resolve the canonical user ID to the displayed user name.
     * @param owner
     * @param ignoreMissing if use the building policy to add owner entity
     */
    void handleDisplayName(Owner owner, boolean ignoreMissing);

    /**
     * Fill an entity with mapping resolved Owner information
     * @param entity
     * @param um
     */
    void fillEntityWithMapping(AclBaseEntity entity, UserMapping um, String tenant);
}
