package com.vmware.voss.client.model.vcloud;

import com.vmware.voss.client.model.openapi.AccessControlGrant;
import com.vmware.voss.client.model.openapi.OpenApiQueryResult;

/**
 * A simple class for serialization of result of VCD OpenAPI Access Control Grant query response.
 */
public class AccessControlGrantQueryResult extends OpenApiQueryResult<AccessControlGrant>
{
}
