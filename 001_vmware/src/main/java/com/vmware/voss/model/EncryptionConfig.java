package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Server-side encryption settings: the SSE type and, depending on it, the SSE-C algorithm, key
 * and key MD5 or the SSE-KMS key id and encryption context.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EncryptionConfig {

    public enum SSEType {
        NONE,
        SSE_S3,
        SSE_C,
        SSE_KMS
    }

    private SSEType type;
    private String sseCAlgorithm;
    private String sseCKey;
    private String sseCKeyMd5;
    private String sseKmsKey;
    private String sseKmsContext;

    public SSEType getType() {
        return type;
    }

    public void setType(SSEType type) {
        this.type = type;
    }

    public String getSseCAlgorithm() {
        return sseCAlgorithm;
    }

    public void setSseCAlgorithm(String sseCAlgorithm) {
        this.sseCAlgorithm = sseCAlgorithm;
    }

    /**
     * The Base64 encoded customer key.
     */
    public String getSseCKey() {
        return sseCKey;
    }

    public void setSseCKey(String sseCKey) {
        this.sseCKey = sseCKey;
    }

    /**
     * The Base64 encoded MD5 of the decoded customer key.
     */
    public String getSseCKeyMd5() {
        return sseCKeyMd5;
    }

    public void setSseCKeyMd5(String sseCKeyMd5) {
        this.sseCKeyMd5 = sseCKeyMd5;
    }

    public String getSseKmsKey() {
        return sseKmsKey;
    }

    public void setSseKmsKey(String sseKmsKey) {
        this.sseKmsKey = sseKmsKey;
    }

    public String getSseKmsContext() {
        return sseKmsContext;
    }

    public void setSseKmsContext(String sseKmsContext) {
        this.sseKmsContext = sseKmsContext;
    }
}
