package com.vmware.voss.security;

/**
 * Supplies key info per access key; contexts call it lazily.
 */
public abstract class SecretProvider {

    /**
     * Get key info for specified access key.
     * 
     * @param accessKey access key
     * @return key info in form of S3KeyInfo
     */
    public abstract S3KeyInfo getKeyInfo(String accessKey);
}
