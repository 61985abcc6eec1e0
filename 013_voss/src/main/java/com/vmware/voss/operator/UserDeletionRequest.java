/*
 * Names the user to delete by tenant id and user id. The constructor requires an explicit
 * purgeData flag, which the deletion operator reads through isPurgeData.
 */
package com.vmware.voss.operator;

public class UserDeletionRequest implements StorageEntityOperator.EntityOperationRequest {
    public UserDeletionRequest(String storageTenantId, String storageUserId, boolean purgeData) {
        this.storageTenantId = storageTenantId;
        this.storageUserId = storageUserId;
        this.purgeData = purgeData;
    }

    public String getStorageTenantId() {
        return storageTenantId;
    }

    public String getStorageUserId() {
        return storageUserId;
    }

    public boolean isPurgeData() {
        return purgeData;
    }

    String storageTenantId;
    String storageUserId;
    boolean purgeData;
}
