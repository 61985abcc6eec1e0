/*
 * Holds the username, storage tenant id and storage user id passed to
 * StorageEntityOperator.operate to create an S3 credential. Values are stored exactly as given,
 * with no null or blank checks.
 */
package com.vmware.voss.operator;

public class S3CredentialCreationRequest implements StorageEntityOperator.EntityOperationRequest {
    public S3CredentialCreationRequest(String username, String storageTenantId, String storageUserId) {
        this.username = username;
        this.storageTenantId = storageTenantId;
        this.storageUserId = storageUserId;
    }


    public String getUsername() {
        return username;
    }

    public String getStorageTenantId() {
        return storageTenantId;
    }

    public String getStorageUserId() {
        return storageUserId;
    }

    /**
     * These fields are package-private and not final, so code in this package can change them
     * after construction.
     */
    String username;
    String storageTenantId;
    String storageUserId;
}
