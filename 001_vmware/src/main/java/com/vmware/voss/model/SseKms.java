package com.vmware.voss.model;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * The SSE-KMS element of an S3 inventory encryption, naming the KMS key.
 */
public class SseKms {

    @JacksonXmlProperty(localName = "KeyId")
    private String keyId;

    public SseKms() {
    }

    public SseKms(String keyId) {
        this.keyId = keyId;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }
}
