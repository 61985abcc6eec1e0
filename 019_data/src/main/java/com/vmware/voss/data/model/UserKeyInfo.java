/*
 * JPA entity for an S3 credential keyed by its access key, holding type, owner, owner id, storage
 * tenant, platform, dates, app name, allowed buckets, secret key and storage user id. The secret
 * key is kept in whatever form it was set, and getSecretKeyWithDecryption runs it through the
 * DBCryptoFactory decryptor on read. Most fields have ordinary setters, but deleted, sourceRegion
 * and lastUpdate are set through fluent with* methods that return this.
 */
package com.vmware.voss.data.model;

import com.vmware.voss.model.S3Credential;
import com.vmware.voss.util.DBCryptoFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

@Entity
@Table(name = "user_key_info",
       indexes = {
           @Index(columnList = "id", unique = true)
       })
public class UserKeyInfo {

    // The access key itself is the primary key, limited to 128 characters and also covered by a
    // unique index.
    @Id
    @Column(name = "id", length = 128)
    private String id;

    @Enumerated(EnumType.STRING)
    @Column(name = "type")
    private S3Credential.S3CredentialType type;

    // immutable, deleted and lastUpdate carry no @Column, but as entity fields they are still
    // persisted under default column names taken from the field names.
    private boolean immutable;

    private boolean deleted;

    @Column(name = "source_region")
    private String sourceRegion;

    private Date lastUpdate;

    @Column(name = "owner")
    private String owner;

    @Column(name = "owner_id")
    private String ownerId;

    // The Java field is storageTenantId, but the column is tenant_id; queries written against the
    // column must use that name.
    @Column(name = "tenant_id")
    private String storageTenantId;

    @Column(name = "platform")
    private String platform;

    @Column(name = "last_access_date")
    private Date lastAccessDate;

    @Column(name = "created_date")
    private Date createdDate;

    @Column(name = "app_name")
    private String appName;

    // Declared as the concrete ArrayList type; setAllowedBuckets keeps that true by copying any
    // List it receives.
    @Column(name = "allowed_buckets")
    private ArrayList<String> allowedBuckets;

    // The stored secret is capped at 255 characters, so whatever encrypted form is written must
    // fit that length.
    @Column(name = "secret_key", length = 255)
    private String secretKey;

    @Column(name = "storage_user_id")
    private String storageUserId;

    public UserKeyInfo() {
    }

    // Defaults the credential type to USER and delegates to the five-argument constructor.
    public UserKeyInfo(String platform, String accessKey, String owner, String storageTenantId) {
        this(platform, accessKey, owner, storageTenantId, S3Credential.S3CredentialType.USER);
    }

    // The access key becomes the id. Flags default to false, and dates, owner id, app name,
    // buckets and secret stay null until set.
    public UserKeyInfo(String platform, String accessKey, String owner, String storageTenantId,
            S3Credential.S3CredentialType type) {
        this.platform = platform;
        this.id = accessKey;
        this.owner = owner;
        this.storageTenantId = storageTenantId;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public S3Credential.S3CredentialType getType() {
        return type;
    }

    public void setType(S3Credential.S3CredentialType type) {
        this.type = type;
    }

    public boolean isImmutable() {
        return immutable;
    }

    public void setImmutable(boolean immutable) {
        this.immutable = immutable;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getOwner() {
        return owner;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getStorageTenantId() {
        return storageTenantId;
    }

    public void setStorageTenantId(String storageTenantId) {
        this.storageTenantId = storageTenantId;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public Date getLastAccessDate() {
        return lastAccessDate;
    }

    public void setLastAccessDate(Date lastAccessDate) {
        this.lastAccessDate = lastAccessDate;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    // Returns the internal list itself, not a copy, so changes made through it alter the entity;
    // it is null if never set.
    public List<String> getAllowedBuckets() {
        return allowedBuckets;
    }

    // Copies the argument, so later changes to the caller's list do not reach the entity. A null
    // argument throws NullPointerException from the ArrayList constructor.
    public void setAllowedBuckets(List<String> allowedBuckets) {
        this.allowedBuckets = new ArrayList<>(allowedBuckets);
    }

    public String getSecretKey() {
        return secretKey;
    }

    // Gets a fresh decryptor from DBCryptoFactory on every call and decrypts the stored secret,
    // while getSecretKey returns the stored form unchanged.
    public String getSecretKeyWithDecryption() {
        return DBCryptoFactory.newInstance().decrypt(secretKey);
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public boolean isDeleted() {
        return deleted;
    }

    // Fluent setter that returns this so it can be chained with withSourceRegion and
    // withLastUpdate.
    public UserKeyInfo withDeleted(boolean deleted) {
        this.deleted = deleted;
        return this;
    }

    public String getSourceRegion() {
        return sourceRegion;
    }

    public UserKeyInfo withSourceRegion(String region) {
        this.sourceRegion = region;
        return this;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public UserKeyInfo withLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
        return this;
    }

    public String getStorageUserId() {
        return storageUserId;
    }

    public void setStorageUserId(String storageUserId) {
        this.storageUserId = storageUserId;
    }
}
