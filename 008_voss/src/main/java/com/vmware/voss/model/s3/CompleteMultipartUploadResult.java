/*
 * Carries the outcome of a completed multipart upload in two groups. Four fields are written by
 * Jackson as XML body elements, in the order the class annotation sets. Four fields are ignored by
 * Jackson and exist only for Java code that reads them through the getters.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.Date;

/**
 * The answer to a multipart upload completion: location, bucket, key and ETag of the new object.
 * The version id, expiration and requester-charged flag are sent as response headers, not in the
 * body.
 */
@JsonPropertyOrder({ "location", "bucket", "key", "eTag" })
@JacksonXmlRootElement(localName = "CompleteMultipartUploadResult")
public class CompleteMultipartUploadResult extends SSEResultBase {

    // Properties named in the order list are written first, in that order. Any properties of
    // SSEResultBase that are not listed follow after them.
    @JacksonXmlProperty(localName = "Location")
    private String location;

    @JacksonXmlProperty(localName = "Bucket")
    private String bucket;

    @JacksonXmlProperty(localName = "Key")
    private String key;

    @JacksonXmlProperty(localName = "ETag")
    private String eTag;

    // With both the field and the getter marked, Jackson drops the whole property in both
    // directions. A versionId in an XML body is never bound, and the setter serves Java callers
    // only.
    @JsonIgnore
    private String versionId;

    @JsonIgnore
    private Date expiryDate;

    @JsonIgnore
    private String ruleId;

    // A primitive, so it reads false until the setter is called.
    @JsonIgnore
    private boolean requesterCharged;

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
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

    // Jackson reads the getter name geteTag as the property eTag, the same name as the field and
    // the order entry, so all three join into one ETag element.
    public String geteTag() {
        return eTag;
    }

    public void seteTag(String eTag) {
        this.eTag = eTag;
    }

    @JsonIgnore
    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    @JsonIgnore
    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    @JsonIgnore
    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    @JsonIgnore
    public boolean isRequesterCharged() {
        return requesterCharged;
    }

    public void setRequesterCharged(boolean requesterCharged) {
        this.requesterCharged = requesterCharged;
    }
}
