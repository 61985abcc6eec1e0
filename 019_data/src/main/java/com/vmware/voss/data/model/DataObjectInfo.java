package com.vmware.voss.data.model;

import com.vmware.voss.data.annotation.PropertyFilter;
import com.vmware.voss.data.util.JsonConverter;
import com.vmware.voss.model.SharingStatus;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.MappedSuperclass;

/**
 * Columns shared by stored buckets and objects: owning tenant and user, sharing status, custom
 * metadata and dates. Column names are the snake_case form of the field names, which the object
 * count estimate relies on when it turns a query into SQL.
 */
@MappedSuperclass
public abstract class DataObjectInfo {

    // Queries and filters use the attribute name tenantId. The accessors call it the storage
    // tenant id, and the filter name "tenant" of the REST models maps here.
    @PropertyFilter(name = "tenant")
    @Column(name = "tenant_id")
    private String tenantId;

    @Column(name = "owner")
    private String owner;

    @Column(name = "owner_id")
    private String ownerId;

    @Column(name = "storage_user_id")
    private String storageUserId;

    // Stored by constant name. A null status is read by the converters as PRIVATE.
    @Enumerated(EnumType.STRING)
    @Column(name = "sharing_status")
    private SharingStatus sharingStatus;

    // Kept as JSON text. New instances start with an empty map so callers can put into it.
    @Convert(converter = JsonConverter.StringMapConverter.class)
    @Column(name = "metadata", columnDefinition = "text")
    private Map<String, String> metadata = new HashMap<>();

    @Column(name = "creation_date")
    private Date creationDate;

    @Column(name = "last_modified")
    private Date lastModified;

    public String getStorageTenantId() {
        return tenantId;
    }

    public void setStorageTenantId(String storageTenantId) {
        this.tenantId = storageTenantId;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getStorageUserId() {
        return storageUserId;
    }

    public void setStorageUserId(String storageUserId) {
        this.storageUserId = storageUserId;
    }

    public SharingStatus getSharingStatus() {
        return sharingStatus;
    }

    public void setSharingStatus(SharingStatus sharingStatus) {
        this.sharingStatus = sharingStatus;
    }

    // Returns the stored map itself, so puts and removals through it change the entity.
    public Map<String, String> getMetadata() {
        return metadata;
    }

    // Keeps the given map, not a copy.
    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }
}
