/*
 * Identifies, by tenant id and user id, the user to enable; the outcome is returned as a
 * UserEnablementResult.
 */
package com.vmware.voss.operator;

public class UserEnablementRequest implements StorageEntityOperator.EntityOperationRequest {
    public UserEnablementRequest(String storageTenantId, String storageUserId) {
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
