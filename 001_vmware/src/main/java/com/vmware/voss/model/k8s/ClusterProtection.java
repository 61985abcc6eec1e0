package com.vmware.voss.model.k8s;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Backup protection of one cluster: the backup agent installed on it, the storage it backs up to
 * and the backup schedule. Used as request and response body of the protection API, and flattened
 * into {@link Cluster}. Null fields are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClusterProtection {
    // Id of the stored protection record, which is the cluster id.
    private String appId;
    // Name of the backup agent installed on the cluster.
    private String appName;
    private String tenantId;
    private String accessKey;
    /**
     * Secret of accessKey. Never read from or written to JSON: the server looks it up or creates
     * it.
     */
    @JsonIgnore
    private String secretKey;
    // Namespace the backup agent is installed into.
    private String namespace;
    // Image of the backup server, "<repository>:<tag>".
    private String backupServer;
    private ProtectionStatus status;
    // S3 endpoint the backup agent writes to.
    private String s3Url;
    private Schedule schedule;
    private String veleroVersion;
    private Date creationDate;
    private Boolean supportSnapshotVolume;
    private String message;
    // Storage user owning the backup bucket.
    private String storageUserId;
    private BackupStorageLocation backupStorageLocation;
    private VolumeSnapshotLocation volumeSnapshotLocation;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getBackupServer() {
        return backupServer;
    }

    public void setBackupServer(String backupServer) {
        this.backupServer = backupServer;
    }

    public ProtectionStatus getStatus() {
        return status;
    }

    public void setStatus(ProtectionStatus status) {
        this.status = status;
    }

    public String getS3Url() {
        return s3Url;
    }

    public void setS3Url(String s3Url) {
        this.s3Url = s3Url;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    public String getVeleroVersion() {
        return veleroVersion;
    }

    public void setVeleroVersion(String veleroVersion) {
        this.veleroVersion = veleroVersion;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Boolean getSupportSnapshotVolume() {
        return supportSnapshotVolume;
    }

    public void setSupportSnapshotVolume(Boolean supportSnapshotVolume) {
        this.supportSnapshotVolume = supportSnapshotVolume;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStorageUserId() {
        return storageUserId;
    }

    public void setStorageUserId(String storageUserId) {
        this.storageUserId = storageUserId;
    }

    public BackupStorageLocation getBackupStorageLocation() {
        return backupStorageLocation;
    }

    public void setBackupStorageLocation(BackupStorageLocation backupStorageLocation) {
        this.backupStorageLocation = backupStorageLocation;
    }

    public VolumeSnapshotLocation getVolumeSnapshotLocation() {
        return volumeSnapshotLocation;
    }

    public void setVolumeSnapshotLocation(VolumeSnapshotLocation volumeSnapshotLocation) {
        this.volumeSnapshotLocation = volumeSnapshotLocation;
    }

    /**
     * Where backups are stored: a bucket reached through an S3 provider such as "aws". config
     * holds the provider settings (region, s3Url) and is never null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class BackupStorageLocation {
        private String provider;
        private String name;
        private String bucket;
        private String region;
        // Encrypt the bucket with SSE-S3 (AES256).
        private boolean sseS3;
        // PEM certificate the backup agent trusts for the S3 endpoint.
        private String caCert;
        private Map<String, String> config = new HashMap<>();

        public String getProvider() {
            return provider;
        }

        public void setProvider(String provider) {
            this.provider = provider;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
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

        /**
         * Changes this instance and returns it.
         */
        public BackupStorageLocation withRegion(String region) {
            this.region = region;
            return this;
        }

        public boolean isSseS3() {
            return sseS3;
        }

        public void setSseS3(boolean sseS3) {
            this.sseS3 = sseS3;
        }

        public String getCaCert() {
            return caCert;
        }

        public void setCaCert(String caCert) {
            this.caCert = caCert;
        }

        public Map<String, String> getConfig() {
            return config;
        }

        public void setConfig(Map<String, String> config) {
            this.config = config;
        }
    }

    /**
     * Where volume snapshots are taken. config holds the provider settings (region, profile) and
     * is never null.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class VolumeSnapshotLocation {
        private String provider;
        private String name;
        private Map<String, String> config = new HashMap<>();

        public String getProvider() {
            return provider;
        }

        public void setProvider(String provider) {
            this.provider = provider;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Map<String, String> getConfig() {
            return config;
        }

        public void setConfig(Map<String, String> config) {
            this.config = config;
        }
    }
}
