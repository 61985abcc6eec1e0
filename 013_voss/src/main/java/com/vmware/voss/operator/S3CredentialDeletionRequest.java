/*
 * Names the credential to delete by tenant id, user id and access key, and serves as the request
 * type for a StorageEntityOperator deletion. The access key is the one field the creation request
 * lacks.
 */
package com.vmware.voss.operator;

public class S3CredentialDeletionRequest implements StorageEntityOperator.EntityOperationRequest {
    public S3CredentialDeletionRequest(String storageTenantId, String storageUserId, String accessKey) {
        this.storageTenantId = storageTenantId;
        this.storageUserId = storageUserId;
        this.accessKey = accessKey;
    }

    public String getStorageTenantId() {
        return storageTenantId;
    }

    public String getStorageUserId() {
        return storageUserId;
    }

    public String getAccessKey() {
        return accessKey;
    }

    String storageTenantId;
    String storageUserId;
    String accessKey;
}
