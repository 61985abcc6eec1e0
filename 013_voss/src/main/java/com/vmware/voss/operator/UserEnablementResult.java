/*
 * Reports through one flag whether enabling a user succeeded.
 */
package com.vmware.voss.operator;

public class UserEnablementResult implements StorageEntityOperator.EntityOperationResult {
    public UserEnablementResult(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    boolean successful;
}
