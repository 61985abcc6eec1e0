/*
 * Encryption settings for restored output: a required encryption type plus optional KMS context
 * and key id, each mapped to its own XML element and left out when null.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import javax.validation.constraints.NotNull;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class RestoreObjectEncryption {
    /**
     * Only this field is checked for presence; whether the KMS fields must accompany a given type
     * is not checked here.
     */
    @NotNull(message = "E_FIELD_MANDATORY")
    @JacksonXmlProperty(localName = "EncryptionType")
    private String encryptionType;
    @JacksonXmlProperty(localName = "KMSContext")
    private String kmsContext;
    @JacksonXmlProperty(localName = "KMSKeyId")
    private String kmsKeyId;

    public String getEncryptionType() {
        return encryptionType;
    }

    public void setEncryptionType(String encryptionType) {
        this.encryptionType = encryptionType;
    }

    public String getKmsContext() {
        return kmsContext;
    }

    public void setKmsContext(String kmsContext) {
        this.kmsContext = kmsContext;
    }

    public String getKmsKeyId() {
        return kmsKeyId;
    }

    public void setKmsKeyId(String kmsKeyId) {
        this.kmsKeyId = kmsKeyId;
    }
}
