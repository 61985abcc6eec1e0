/*
 * Generic contract for storage entity operations: each operator pairs one request type with one
 * result type and runs through operate against an AdminClient.
 */
package com.vmware.voss.operator;

import com.vmware.voss.client.AdminClient;

public interface StorageEntityOperator<R extends StorageEntityOperator.EntityOperationRequest, S extends StorageEntityOperator.EntityOperationResult> {
    public interface EntityOperationRequest {
    }

    public interface EntityOperationResult {
    }

    S operate(AdminClient adminClient, R request);
}
