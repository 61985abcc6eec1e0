/*
 * Holds the StorageUser found by a get operation. The reference is stored as given, including
 * null.
 */
package com.vmware.voss.operator;

import com.vmware.voss.model.internal.StorageUser;

public class UserGetResult implements StorageEntityOperator.EntityOperationResult {
    public UserGetResult(StorageUser storageUser) {
        this.storageUser = storageUser;
    }

    public StorageUser getStorageUser() {
        return storageUser;
    }

    StorageUser storageUser;
}
