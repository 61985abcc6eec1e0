/*
 * Bundles a StorageUser description with the tenant id and user id it is to be created under, as
 * input to the user-creation operator.
 */
package com.vmware.voss.operator;

import com.vmware.voss.model.internal.StorageUser;

public class UserCreationRequest implements StorageEntityOperator.EntityOperationRequest {
    public UserCreationRequest(StorageUser storageUser, String storageTenantId, String storageUserId) {
        this.storageUser = storageUser;
        this.storageTenantId = storageTenantId;
        this.storageUserId = storageUserId;
    }

    public StorageUser getStorageUser() {
        return storageUser;
    }

    public String getStorageTenantId() {
        return storageTenantId;
    }

    public String getStorageUserId() {
        return storageUserId;
    }

    /**
     * Only the StorageUser reference is kept, not a copy, so later changes to that object are
     * visible through this request.
     */
    StorageUser storageUser;
    String storageTenantId;
    String storageUserId;

}
