/*
 * Persists a link between a user in a tenant and that user's identity on one storage platform,
 * namely the platform user id and canonical id. Rows are indexed by user_id, and defaultMapping
 * starts true. Three static factories build unsaved rows: two copy a UserMapping and differ only
 * in whether its default flag is taken, and the third puts an existing row's user and tenant onto
 * another platform identity.
 */
package com.vmware.voss.data.model;

import com.vmware.voss.model.internal.UserMapping;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

@Entity
@Table(name = "platform_user_mapping", indexes = @Index(columnList = "user_id", name = "user_id_index"))
public class PlatformUserMapping {

    /**
     * Generated by the database on insert, so it reads 0 on a new instance until it is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private int id;
    @Column(name = "user_id")
    private String userId;
    @Column(name = "user_name")
    private String userName;
    @Column(name = "tenant_id")
    private String tenantId;
    @Column(name = "platform_user_id")
    private String platformUserId;
    /**
     * Holds the platform's canonical id under the column platform_can_id.
     */
    @Column(name = "platform_can_id")
    private String platformCanonicalId;
    @Column(name = "platform")
    private String platform;
    @Column(name = "default_mapping")
    private boolean defaultMapping = true;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPlatformUserId() {
        return platformUserId;
    }

    public void setPlatformUserId(String platformUserId) {
        this.platformUserId = platformUserId;
    }

    public String getPlatformCanonicalId() {
        return platformCanonicalId;
    }

    public void setPlatformCanonicalId(String platformCanonicalId) {
        this.platformCanonicalId = platformCanonicalId;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public boolean isDefaultMapping() {
        return defaultMapping;
    }

    public void setDefaultMapping(boolean defaultMapping) {
        this.defaultMapping = defaultMapping;
    }

    /**
     * Maps storageUserId to platformUserId, canonicalId to platformCanonicalId and platformName to
     * platform; defaultMapping is not read from the source and stays true.
     */
    public static PlatformUserMapping fromMapping(UserMapping mapping) {
        PlatformUserMapping dbMapping = new PlatformUserMapping();
        dbMapping.setUserId(mapping.getUserId());
        dbMapping.setUserName(mapping.getUserName());
        dbMapping.setTenantId(mapping.getTenantId());
        dbMapping.setPlatform(mapping.getPlatformName());
        dbMapping.setPlatformUserId(mapping.getStorageUserId());
        dbMapping.setPlatformCanonicalId(mapping.getCanonicalId());
        return dbMapping;
    }

    /**
     * Same copy as fromMapping, but also takes the source's defaultMapping value, so a non-default
     * mapping stays non-default.
     */
    public static PlatformUserMapping fromMappingWithDefaultSetting(UserMapping mapping) {
        PlatformUserMapping dbMapping = new PlatformUserMapping();
        dbMapping.setUserId(mapping.getUserId());
        dbMapping.setUserName(mapping.getUserName());
        dbMapping.setTenantId(mapping.getTenantId());
        dbMapping.setPlatform(mapping.getPlatformName());
        dbMapping.setPlatformUserId(mapping.getStorageUserId());
        dbMapping.setPlatformCanonicalId(mapping.getCanonicalId());
        dbMapping.setDefaultMapping(mapping.isDefaultMapping());
        return dbMapping;
    }

    /**
     * Copies user id, name and tenant from mapping and sets the given platform fields; id and
     * defaultMapping are not copied, so the result is a new, unsaved default row.
     */
    public static PlatformUserMapping newPlatformMapping(PlatformUserMapping mapping, String platformName,
                                                         String platformUserId, String platformCanonicalId) {
        PlatformUserMapping dbMapping = new PlatformUserMapping();
        dbMapping.setUserId(mapping.getUserId());
        dbMapping.setUserName(mapping.getUserName());
        dbMapping.setTenantId(mapping.getTenantId());
        dbMapping.setPlatform(platformName);
        dbMapping.setPlatformUserId(platformUserId);
        dbMapping.setPlatformCanonicalId(platformCanonicalId);
        return dbMapping;
    }
}
