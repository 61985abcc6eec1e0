package com.vmware.voss.k8s.data.model.velero.location;

/**
 * Object storage a BackupStorageLocation points at: the bucket, an optional prefix inside it, and
 * the Base64 encoded PEM certificate of the storage endpoint, if any.
 */
public class ObjectStorageLocation {
    String bucket;
    String prefix;
    String caCert;

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getCaCert() {
        return caCert;
    }

    public void setCaCert(String caCert) {
        this.caCert = caCert;
    }

    @Override
    public String toString() {
        // The certificate is left out.
        return "ObjectStorageLocation{" +
                "bucket='" + bucket + '\'' +
                ", prefix='" + prefix + '\'' +
                '}';
    }
}
