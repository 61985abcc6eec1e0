/*
 * Selects the S3 credentials to list for one tenant and user, together with an S3CredentialType
 * that is handed to the list operation.
 */
package com.vmware.voss.operator;

import com.vmware.voss.model.S3Credential;

public class S3CredentialListRequest implements StorageEntityOperator.EntityOperationRequest {
    public S3CredentialListRequest(String storageTenantId, String storageUserId, S3Credential.S3CredentialType type) {
        this.storageTenantId = storageTenantId;
        this.storageUserId = storageUserId;
        this.type = type;
    }

    public String getStorageTenantId() {
        return storageTenantId;
    }

    public String getStorageUserId() {
        return storageUserId;
    }

    public S3Credential.S3CredentialType getType() {
        return type;
    }

    String storageTenantId;
    String storageUserId;
    /**
     * The type is stored as given; a null value is not rejected here.
     */
    S3Credential.S3CredentialType type;

}
