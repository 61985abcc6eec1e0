package com.vmware.voss.client.model.openapi;

public class DefinedEntityTypeQueryResult extends OpenApiQueryResult<DefinedEntityType> {
}
