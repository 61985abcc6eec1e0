/*
 * Describes the desired state of a backup storage location: the provider and its free-form config
 * map, whether it is the default, the object storage target, the credential reference, access mode
 * and two timing strings. Plain getters and setters expose each field without checks, and toString
 * prints them all.
 */
package com.vmware.voss.k8s.data.model.velero.location;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class BackupStorageLocationSpec {

    String provider;
    /**
     * Free-form provider settings keyed by name; the map is stored and returned as given, not
     * copied.
     */
    Map<String, String> config;
    /**
     * default is a Java keyword, so the field is named isDefault and mapped back to the JSON key
     * default; as a primitive it reads false when the key is absent.
     */
    @SerializedName("default")
    boolean isDefault;
    @SerializedName("objectStorage")
    ObjectStorageLocation objectStorage;
    @SerializedName("credential")
    BackupStorageLocationCredential credential;
    /**
     * Uses the enum's serialized names ReadOnly and ReadWrite; null when not set.
     */
    BackupStorageLocationAccessMode accessMode;
    /**
     * Both sync and validation intervals are duration strings such as "1m". Each stays null when
     * unset.
     */
    String backupSyncPeriod;
    String validationFrequency;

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


    public ObjectStorageLocation getObjectStorage() {
        return objectStorage;
    }

    /**
     * Sets the object storage target; the parameter is named storageType but it stores the same
     * ObjectStorageLocation.
     */
    public void setObjectStorage(ObjectStorageLocation storageType) {
        this.objectStorage = storageType;
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * isDefault and setDefault follow bean naming for a boolean property called default.
     */
    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public BackupStorageLocationAccessMode getAccessMode() {
        return accessMode;
    }

    public void setAccessMode(BackupStorageLocationAccessMode accessMode) {
        this.accessMode = accessMode;
    }

    public String getBackupSyncPeriod() {
        return backupSyncPeriod;
    }

    public void setBackupSyncPeriod(String backupSyncPeriod) {
        this.backupSyncPeriod = backupSyncPeriod;
    }

    public String getValidationFrequency() {
        return validationFrequency;
    }

    public void setValidationFrequency(String validationFrequency) {
        this.validationFrequency = validationFrequency;
    }

    public BackupStorageLocationCredential getCredential() {
        return credential;
    }

    public void setCredential(BackupStorageLocationCredential credential) {
        this.credential = credential;
    }

    @Override
    public String toString() {
        return "BackupStorageLocationSpec{" +
                "provider='" + provider + '\'' +
                ", config=" + config +
                ", isDefault=" + isDefault +
                ", objectStorage=" + objectStorage +
                ", credential=" + credential +
                ", accessMode=" + accessMode +
                ", backupSyncPeriod=" + backupSyncPeriod +
                ", validationFrequency=" + validationFrequency +
                '}';
    }
}
