/*
 * Asks for the users of one tenant, with activeOnly passed along to the list operation.
 */
package com.vmware.voss.operator;

public class UserListRequest implements StorageEntityOperator.EntityOperationRequest {
    public UserListRequest(String storageTenantId, boolean activeOnly) {
        this.storageTenantId = storageTenantId;
        this.activeOnly = activeOnly;
    }

    public boolean isActiveOnly() {
        return activeOnly;
    }

    public String getStorageTenantId() {
        return storageTenantId;
    }

    /**
     * Overwrites the tenant on this same instance and returns it, so every holder of the request
     * sees the new tenant.
     */
    public UserListRequest withStorageTenantId(String storageTenantId) {
        this.storageTenantId = storageTenantId;
        return this;
    }

    String storageTenantId;
    boolean activeOnly;
}
