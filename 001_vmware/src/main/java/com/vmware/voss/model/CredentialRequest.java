package com.vmware.voss.model;

import java.util.List;

/**
 * Body of a request for a new S3 credential. Without a type a user credential is created; an app
 * credential also needs an app name and may be limited to some buckets.
 */
public class CredentialRequest {

    private S3Credential.S3CredentialType type;
    private String storageUserId;
    private String appName;
    private List<String> allowedBuckets;

    public S3Credential.S3CredentialType getType() {
        return type;
    }

    public void setType(S3Credential.S3CredentialType type) {
        this.type = type;
    }

    /**
     * The storage user to create the credential for; null means the requesting user's own.
     */
    public String getStorageUserId() {
        return storageUserId;
    }

    public void setStorageUserId(String storageUserId) {
        this.storageUserId = storageUserId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public List<String> getAllowedBuckets() {
        return allowedBuckets;
    }

    public void setAllowedBuckets(List<String> allowedBuckets) {
        this.allowedBuckets = allowedBuckets;
    }
}
