/*
 * Identifies, by tenant id and user id, the user whose canonical id is to be fetched. The answer
 * comes back as a UserCanonicalIdRetrieverResult.
 */
package com.vmware.voss.operator;

public class UserCanonicalIdRetrieverRequest implements StorageEntityOperator.EntityOperationRequest {
    public UserCanonicalIdRetrieverRequest(String storageTenantId, String storageUserId) {
        this.storageTenantId = storageTenantId;
        this.storageUserId = storageUserId;
    }


    public String getStorageTenantId() {
        return storageTenantId;
    }

    public String getStorageUserId() {
        return storageUserId;
    }


    String storageTenantId;
    String storageUserId;
}
