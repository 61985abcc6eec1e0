/*
 * Carries the result of starting a multipart upload in two groups. Three fields are written by
 * Jackson as XML body elements in the annotated order. Three fields are ignored by Jackson and are
 * read by Java code through the getters.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.Date;

/**
 * The answer to a multipart upload initiation: bucket, key and the new upload id. The abort date,
 * abort rule id and requester-charged flag are sent as response headers, not in the body.
 */
@JsonPropertyOrder({ "bucket", "key", "uploadId" })
@JacksonXmlRootElement(localName = "InitiateMultipartUploadResult")
public class InitiateMultipartUploadResult extends SSEResultBase {

    @JacksonXmlProperty(localName = "Bucket")
    private String bucket;

    @JacksonXmlProperty(localName = "Key")
    private String key;

    @JacksonXmlProperty(localName = "UploadId")
    private String uploadId;

    // With both the field and the getter annotated, Jackson skips this property in both
    // directions, so the setter is the only way to fill it.
    @JsonIgnore
    private Date abortDate;

    @JsonIgnore
    private String abortRuleId;

    // A primitive, so it stays false unless the setter is called.
    @JsonIgnore
    private boolean requesterCharged;

    // Needed by Jackson to build the object from XML before it calls the setters.
    public InitiateMultipartUploadResult() {
    }

    // Fills only the body fields. The abort date and rule id stay null, and the requester flag
    // stays false, until their setters run.
    public InitiateMultipartUploadResult(String bucket, String key, String uploadId) {
        this.bucket = bucket;
        this.key = key;
        this.uploadId = uploadId;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    @JsonIgnore
    public Date getAbortDate() {
        return abortDate;
    }

    public void setAbortDate(Date abortDate) {
        this.abortDate = abortDate;
    }

    @JsonIgnore
    public String getAbortRuleId() {
        return abortRuleId;
    }

    public void setAbortRuleId(String abortRuleId) {
        this.abortRuleId = abortRuleId;
    }

    @JsonIgnore
    public boolean isRequesterCharged() {
        return requesterCharged;
    }

    public void setRequesterCharged(boolean requesterCharged) {
        this.requesterCharged = requesterCharged;
    }
}
