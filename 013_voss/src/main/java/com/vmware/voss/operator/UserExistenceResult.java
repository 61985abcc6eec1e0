/*
 * Reports through one flag whether the requested user exists.
 */
package com.vmware.voss.operator;

public class UserExistenceResult implements StorageEntityOperator.EntityOperationResult {
    public UserExistenceResult(boolean existing) {
        this.existing = existing;
    }

    public boolean isExisting() {
        return existing;
    }

    boolean existing;
}
