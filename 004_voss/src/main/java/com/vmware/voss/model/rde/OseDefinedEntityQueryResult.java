/*
 * Binds the generic query result type to OseDefinedEntity records for typed use.
 */
package com.vmware.voss.model.rde;

import com.vmware.voss.client.model.openapi.OpenApiQueryResult;

public class OseDefinedEntityQueryResult extends OpenApiQueryResult<OseDefinedEntity> {
}
