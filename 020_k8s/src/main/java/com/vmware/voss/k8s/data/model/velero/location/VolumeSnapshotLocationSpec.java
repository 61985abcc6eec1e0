package com.vmware.voss.k8s.data.model.velero.location;

import java.util.Map;

/**
 * Spec of a VolumeSnapshotLocation: the snapshot provider, its settings and, optionally, the
 * Secret key holding its credentials.
 */
public class VolumeSnapshotLocationSpec {
    String provider;
    Map<String, String> config;
    BackupStorageLocationCredential credential;

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public Map<String, String> getConfig() {
        return config;
    }

    public void setConfig(Map<String, String> config) {
        this.config = config;
    }

    public BackupStorageLocationCredential getCredential() {
        return credential;
    }

    public void setCredential(BackupStorageLocationCredential credential) {
        this.credential = credential;
    }
}
