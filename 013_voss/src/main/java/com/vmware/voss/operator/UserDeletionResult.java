/*
 * Reports through one flag whether a user deletion succeeded.
 */
package com.vmware.voss.operator;

public class UserDeletionResult implements StorageEntityOperator.EntityOperationResult {
    public UserDeletionResult(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    boolean successful;
}
