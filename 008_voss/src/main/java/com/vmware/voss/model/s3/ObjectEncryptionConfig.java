/*
 * Adds to the base encryption settings the level a setting applies at: object, bucket or tenant.
 * The constructors cover a type alone, a type with a level, a full SSE-C setting, and a copy of
 * another config.
 */
package com.vmware.voss.model.s3;

import com.vmware.voss.model.EncryptionConfig;

/**
 * Encryption settings for objects in buckets
 */
public class ObjectEncryptionConfig extends EncryptionConfig {

    public enum EncryptionLevel {
        OBJECT, BUCKET, TENANT
    }

    private EncryptionLevel level;

    /**
     * The level stays null with this constructor.
     */
    public ObjectEncryptionConfig(SSEType type) {
        setType(type);
    }

    public ObjectEncryptionConfig(SSEType type, EncryptionLevel level) {
        this.level = level;
        setType(type);
    }

    public ObjectEncryptionConfig(String sseCAlgorithm, String sseCKey,
            String sseCKeyMd5, EncryptionLevel level) {
        this.level = level;
        setType(SSEType.SSE_C);
        setSseCAlgorithm(sseCAlgorithm);
        setSseCKey(sseCKey);
        setSseCKeyMd5(sseCKeyMd5);
    }

    /**
     * Copies each field from source one by one; a null source throws NullPointerException.
     */
    public ObjectEncryptionConfig(ObjectEncryptionConfig source) {
        this.level = source.getLevel();
        setType(source.getType());
        setSseCAlgorithm(source.getSseCAlgorithm());
        setSseCKey(source.getSseCKey());
        setSseCKeyMd5(source.getSseCKeyMd5());
    }

    public EncryptionLevel getLevel() {
        return level;
    }

    public void setLevel(EncryptionLevel level) {
        this.level = level;
    }
}
