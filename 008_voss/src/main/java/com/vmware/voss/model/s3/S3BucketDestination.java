/*
 * Describes the bucket that inventory or analytics results are exported to, mapped field by field
 * from XML by Jackson. Bucket and Format carry @NotNull with the E_FIELD_MANDATORY message, so
 * bean validation rejects a destination missing either. The other four fields may stay null.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import javax.validation.constraints.NotNull;

/**
 * Shared by inventory and analytics exports. Inventory uses AccountId and Encryption, analytics
 * uses BucketAccountId; null fields are omitted, so each writes only its own elements.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class S3BucketDestination {

    /**
     * AccountId and BucketAccountId are separate fields, so a value read under one element name is
     * never copied to the other.
     */
    @JacksonXmlProperty(localName = "AccountId")
    private String accountId;

    @JacksonXmlProperty(localName = "BucketAccountId")
    private String bucketAccountId;

    /**
     * The destination bucket ARN.
     */
    @NotNull(message = "E_FIELD_MANDATORY")
    @JacksonXmlProperty(localName = "Bucket")
    private String bucket;

    /**
     * Free string; only its presence is checked, not its value.
     */
    @NotNull(message = "E_FIELD_MANDATORY")
    @JacksonXmlProperty(localName = "Format")
    private String format;

    @JacksonXmlProperty(localName = "Prefix")
    private String prefix;

    /**
     * Nested Encryption element; it stays null, and is omitted, when the request has none.
     */
    @JacksonXmlProperty(localName = "Encryption")
    private Encryption encryption;

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getBucketAccountId() {
        return bucketAccountId;
    }

    public void setBucketAccountId(String bucketAccountId) {
        this.bucketAccountId = bucketAccountId;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public Encryption getEncryption() {
        return encryption;
    }

    public void setEncryption(Encryption encryption) {
        this.encryption = encryption;
    }
}
