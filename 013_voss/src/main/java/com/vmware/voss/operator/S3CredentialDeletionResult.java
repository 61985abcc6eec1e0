/*
 * Reports through a single flag whether a credential deletion took effect, as set by whoever
 * builds it.
 */
package com.vmware.voss.operator;

public class S3CredentialDeletionResult implements StorageEntityOperator.EntityOperationResult {
    public S3CredentialDeletionResult(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isDeleted() {
        return deleted;
    }

    boolean deleted;
}
