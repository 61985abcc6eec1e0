/*
 * Looks up one user in one of two ways. It can use a tenant id plus a user id, or a canonical id
 * alone, with the tenant id added later if needed.
 */
package com.vmware.voss.operator;

public class UserGetRequest implements StorageEntityOperator.EntityOperationRequest {
    public UserGetRequest(String storageTenantId, String storageUserId) {
        this.storageTenantId = storageTenantId;
        this.storageUserId = storageUserId;
    }

    /**
     * Leaves storageTenantId and storageUserId null. The canonical id has no getter, so only code
     * in this package can read it.
     */
    public UserGetRequest(String storageUserCanonicalId) {
        this.storageUserCanonicalId = storageUserCanonicalId;
    }


    public String getStorageTenantId() {
        return storageTenantId;
    }

    /**
     * Mutates this instance and returns it for chaining, as in new
     * UserGetRequest(id).withStorageTenantId(t).
     */
    public UserGetRequest withStorageTenantId(String storageTenantId) {
        this.storageTenantId = storageTenantId;
        return this;
    }

    public String getStorageUserId() {
        return storageUserId;
    }

    String storageTenantId;
    String storageUserId;
    String storageUserCanonicalId;

}
