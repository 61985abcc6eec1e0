package com.vmware.voss.security;

/**
 * S3 key pair of one access key, as supplied by a SecretProvider for request signing and
 * signature checks.
 */
public class S3KeyInfo {

    private String accessKey;

    private String secretKey;

    public S3KeyInfo() {
    }

    public S3KeyInfo(String accessKey, String secretKey) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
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
}
