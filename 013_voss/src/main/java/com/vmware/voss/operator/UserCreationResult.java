/*
 * Holds the StorageUser that the creation operation returns. This is kept apart from the
 * StorageUser sent in UserCreationRequest.
 */
package com.vmware.voss.operator;

import com.vmware.voss.model.internal.StorageUser;

public class UserCreationResult implements StorageEntityOperator.EntityOperationResult {
    public UserCreationResult(StorageUser storageUser) {
        this.storageUser = storageUser;
    }

    public StorageUser getStorageUser() {
        return storageUser;
    }

    StorageUser storageUser;

}
