/*
 * Returns the users found by a list operation. The getter exposes the stored list reference itself
 * rather than a copy.
 */
package com.vmware.voss.operator;

import com.vmware.voss.model.internal.StorageUser;

import java.util.List;

public class UserListResult implements StorageEntityOperator.EntityOperationResult {
    public UserListResult(List<StorageUser> storageUsers) {
        this.storageUsers = storageUsers;
    }

    public List<StorageUser> getStorageUsers() {
        return storageUsers;
    }

    List<StorageUser> storageUsers;
}
