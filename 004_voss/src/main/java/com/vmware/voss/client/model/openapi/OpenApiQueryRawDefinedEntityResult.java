/*
 * Binds the generic paged query result to raw defined entity records.
 */
package com.vmware.voss.client.model.openapi;

public class OpenApiQueryRawDefinedEntityResult extends OpenApiQueryResult<RawDefinedEntity> {
}
