/*
 * Asks whether the user given by tenant id and user id exists; the answer comes back as a
 * UserExistenceResult.
 */
package com.vmware.voss.operator;

public class UserExistenceRequest implements StorageEntityOperator.EntityOperationRequest {
    public UserExistenceRequest(String storageTenantId, String storageUserId) {
        this.storageTenantId = storageTenantId;
        this.storageUserId = storageUserId;
    }

    public String getStorageTenantId() {
        return storageTenantId;
    }

    public String getStorageUserId() {
        return storageUserId;
    }

    String storageTenantId;
    String storageUserId;
}
