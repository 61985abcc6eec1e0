/*
 * Maps one row of the cluster_protection_info table to a JPA entity that says where a cluster's
 * backups go (bucket, region, backup and snapshot locations, backup server), which access key and
 * encryption setting apply, and what the current protection status and messages are. Nearly all
 * members are plain field accessors with no checks, and the entity's only state is its fields,
 * which the persistence provider reads and writes. The two indexes let lookups by cluster_id or by
 * access_key use an index instead of scanning the table. The messages list holds the only logic:
 * the getter creates it on demand, and the setter stores its own copy.
 */
package com.vmware.voss.data.model;

import com.vmware.voss.model.k8s.ProtectionStatus;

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

/**
 * Backup protection of one Kubernetes cluster. The id is set to the cluster id. Locations are
 * stored as "provider:name".
 */
@Entity
@Table(name = "cluster_protection_info", indexes = {
        @Index(name = "idx_protection_cluster_id", columnList = "cluster_id"),
        @Index(name = "idx_protection_access_key", columnList = "access_key")})
public class ClusterProtectionInfo {

    // The id has no generator, so setId must be called before the entity is saved, because JPA
    // needs an assigned identifier for this mapping.
    @Id
    @Column
    private String id;

    @Column(name = "cluster_id")
    private String clusterId;

    @Column(name = "app_name")
    private String appName;

    @Column
    private String platform;

    @Column(name = "tenant_id")
    private String tenantId;

    @Column
    private String bucket;

    @Column
    private String region;

    @Column
    private String owner;

    // Primitive, so a newly built entity has SSE-S3 off (false) until setSseS3(true) is called,
    // and the column is never read back as null.
    @Column(name = "sse_s3")
    private boolean sseS3;

    // Backed by idx_protection_access_key, so queries that find protection records by access key
    // can use the index.
    @Column(name = "access_key")
    private String accessKey;

    @Column(name = "creation_date")
    private Date creationDate;

    @Column(name = "backup_server")
    private String backupServer;

    // The value is stored exactly as given; nothing here builds, splits or checks the
    // provider:name entries, so callers own that format.
    @Column(name = "backup_locations")
    private String backupLocations;

    @Column(name = "snapshot_locations")
    private String snapshotLocations;

    @Column
    private String namespace;

    // Stored by constant name, so renaming a ProtectionStatus constant makes existing rows
    // unreadable, while adding or reordering constants does not.
    @Enumerated(EnumType.STRING)
    @Column(name = "protection_status")
    private ProtectionStatus protectionStatus;

    // Stored as a serialized list of status messages.
    @Column
    private ArrayList<String> messages;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getRegion() {
        return region;
    }

    // Returns this for chaining.
    public ClusterProtectionInfo withRegion(String region) {
        this.region = region;
        return this;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public boolean isSseS3() {
        return sseS3;
    }

    public void setSseS3(boolean sseS3) {
        this.sseS3 = sseS3;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public void setBackupServer(String backupServer) {
        this.backupServer = backupServer;
    }

    public String getBackupLocations() {
        return backupLocations;
    }

    public void setBackupLocations(String backupLocations) {
        this.backupLocations = backupLocations;
    }

    public String getSnapshotLocations() {
        return snapshotLocations;
    }

    public void setSnapshotLocations(String snapshotLocations) {
        this.snapshotLocations = snapshotLocations;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public ProtectionStatus getProtectionStatus() {
        return protectionStatus;
    }

    public void setProtectionStatus(ProtectionStatus protectionStatus) {
        this.protectionStatus = protectionStatus;
    }

    /**
     * Never null: a missing list is replaced by an empty one, so callers can add to the result and
     * the change is saved with the entity.
     */
    public List<String> getMessages() {
        if (messages == null) {
            messages = new ArrayList<>();
        }
        return messages;
    }

    // Copies the argument, so an unmodifiable list can be passed. A null argument clears it.
    public void setMessages(List<String> messages) {
        // The entity then owns its list, so later changes to the caller's list do not reach the
        // stored messages, and after a null argument the next getMessages call starts a fresh
        // empty list.
        this.messages = messages == null ? null : new ArrayList<>(messages);
    }
}
