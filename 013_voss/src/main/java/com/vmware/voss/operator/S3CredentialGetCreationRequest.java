/*
 * Carries the same username, tenant id and user id as S3CredentialCreationRequest but as a
 * distinct type. That lets a StorageEntityOperator be typed to handle this get-creation operation
 * separately from plain creation.
 */
package com.vmware.voss.operator;

public class S3CredentialGetCreationRequest implements StorageEntityOperator.EntityOperationRequest {
    public S3CredentialGetCreationRequest(String username, String storageTenantId, String storageUserId) {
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

    String username;
    String storageTenantId;
    String storageUserId;
}
