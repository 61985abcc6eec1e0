/*
 * Identifies, by tenant id and user id, the user to disable; the outcome is returned as a
 * UserDisablementResult.
 */
package com.vmware.voss.operator;

public class UserDisablementRequest implements StorageEntityOperator.EntityOperationRequest {
    public UserDisablementRequest(String storageTenantId, String storageUserId) {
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
