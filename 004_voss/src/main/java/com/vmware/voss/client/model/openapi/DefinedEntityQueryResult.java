/*
 * Binds the generic paged query result to raw defined entity records.
 */
package com.vmware.voss.client.model.openapi;

public class DefinedEntityQueryResult extends OpenApiQueryResult<RawDefinedEntity> {
}
