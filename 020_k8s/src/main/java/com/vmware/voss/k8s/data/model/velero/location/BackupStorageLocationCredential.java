package com.vmware.voss.k8s.data.model.velero.location;

/**
 * Selects the key of a Secret, in the location's namespace, that holds the provider credentials,
 * for example key "cloud" of secret "cloud-credentials".
 */
public class BackupStorageLocationCredential {
    // Name of the Secret.
    String name;
    // Key within the Secret.
    String key;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return "BackupStorageLocationCredential{" +
                "name='" + name + '\'' +
                ", key='" + key + '\'' +
                '}';
    }
}
