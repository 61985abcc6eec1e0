/*
 * Fixes the generic entity state's payload type to OseDefinedEntity.Entity.
 */
package com.vmware.voss.model.rde;

import com.vmware.voss.client.model.openapi.EntityState;

public class OseEntityState extends EntityState<OseDefinedEntity.Entity> {
}
