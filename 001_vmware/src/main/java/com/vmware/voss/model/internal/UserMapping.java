package com.vmware.voss.model.internal;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A mapping of a user to the corresponding tenant and user on the storage platform.
 */
public class UserMapping {
    // tenant id obtained from token or authentication
    private final String tenantId;

    // user name obtained from token or authentication
    private final String userName;

    // user id obtained from token or authentication
    private final String userId;

    // platform name is the one fronted with the storage platform
    private final String platformName;

    // canonical id obtained by platform authentication, if it supports the capability
    private final String canonicalId;

    // ID of the tenant user on the storage  platform
    private final String storageUserId;

    // ID of the tenant on the storage  platform
    private final String storageTenantId;

    /**
     * Only the eight-argument constructor can change this, so the seven-argument form always
     * yields a default mapping.
     */
    private boolean defaultMapping = true;

    public UserMapping(String tenantId, String userName, String userId,
                       String platformName, String storageTenantId, String storageUserId,
                       String canonicalId) {
        this.tenantId = tenantId;
        this.userName = userName;
        this.userId = userId;
        this.platformName = platformName;
        this.storageTenantId = storageTenantId;
        this.storageUserId = storageUserId;
        this.canonicalId = canonicalId;
    }

    /**
     * Same as the constructor above, except that defaultMapping is given explicitly.
     */
    public UserMapping(String tenantId, String userName, String userId,
                       String platformName, String storageTenantId, String storageUserId,
                       String canonicalId, boolean defaultMapping) {
        this.tenantId = tenantId;
        this.userName = userName;
        this.userId = userId;
        this.platformName = platformName;
        this.storageTenantId = storageTenantId;
        this.storageUserId = storageUserId;
        this.canonicalId = canonicalId;
        this.defaultMapping = defaultMapping;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserId() {
        return userId;
    }

    public String getPlatformName() {
        return platformName;
    }

    public String getCanonicalId() {
        return canonicalId;
    }

    public String getStorageTenantId() {
        return storageTenantId;
    }

    public String getStorageUserId() {
        return storageUserId;
    }

    public boolean isDefaultMapping() {
        return defaultMapping;
    }

    @Override
    public boolean equals(Object o) {
        // Reflection compares every field, defaultMapping included. Two mappings that differ only
        // in that flag are not equal.
        return (o instanceof UserMapping) && EqualsBuilder.reflectionEquals(this, o);
    }

    @Override
    public int hashCode() {
        // Reflection hashing over the same fields keeps this consistent with equals. No field
        // changes after construction, so the hash stays fixed.
        return HashCodeBuilder.reflectionHashCode(this);
    }
}
