/*
 * Reports through one flag whether disabling a user succeeded.
 */
package com.vmware.voss.operator;

public class UserDisablementResult implements StorageEntityOperator.EntityOperationResult {
    public UserDisablementResult(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    boolean successful;
}
