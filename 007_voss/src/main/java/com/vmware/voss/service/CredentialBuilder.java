/*
 * Combines a tenant user and the storage user it maps to into one StorageUserCredential. Tenant
 * name and id come from the user's tenant and are null if there is none. Platform ids and S3 keys
 * come from the storage user, and the Swift fields are null when the storage user has no Swift
 * key.
 */
package com.vmware.voss.service;

import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.internal.StorageCredentialBuilder;
import com.vmware.voss.model.internal.StorageUser;
import com.vmware.voss.model.internal.StorageUserCredential;

public class CredentialBuilder {

    private TenantUser ownerU;

    private StorageUser storageUser;

    public CredentialBuilder(TenantUser ownerU, StorageUser storageUser) {
        this.ownerU = ownerU;
        this.storageUser = storageUser;
    }

    /**
     * The storage user's key must be non-null. Access and secret keys are read from it without a
     * check, unlike the tenant and the Swift key.
     */
    public StorageUserCredential build() {
        return new StorageCredentialBuilder()
                .tenantName(ownerU.getTenant() != null ? ownerU.getTenant().getName() : null)
                .tenantId(ownerU.getTenant() != null ? ownerU.getTenant().getId() : null)
                .sourceType(ownerU.getSourceType())
                .userId(ownerU.getId())
                .username(ownerU.getName())
                .platformUserId(storageUser.getPlatformUserId())
                .userRole(ownerU.getRole())
                .platformTenantId(storageUser.getPlatformTenantId())
                .accessKey(storageUser.getKey().getAccessKey())
                .secretKey(storageUser.getKey().getSecretKey())
                .allowedBuckets(ownerU.getAccessibleBuckets())
                .swiftUser(storageUser.getSwiftKey() == null ? null : storageUser.getSwiftKey().getUser())
                .swiftSecretKey(storageUser.getSwiftKey() == null ? null : storageUser.getSwiftKey().getSecretKey())
                .build();
    }

}
