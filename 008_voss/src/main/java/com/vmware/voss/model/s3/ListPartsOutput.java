/*
 * Models the S3 ListParts response for one multipart upload. MultipartUploadResultBase supplies
 * the upload id, initiator and owner, and this class adds the bucket, key, paging markers and
 * parts. The property order puts the inherited names uploadId, initiator and owner between this
 * class's own, so base and subclass fields interleave in the XML. The three @JsonIgnore fields
 * stay on the object for the caller, and the mapper never writes them.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The parts uploaded so far for one multipart upload (ListPartsResult). The abort date, abort
 * rule id and requester-charged flag are sent as response headers, not in the body.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "bucket", "key", "uploadId", "initiator", "owner", "storageClass", "partNumberMarker",
        "nextPartNumberMarker", "maxParts", "isTruncated", "part" })
@JacksonXmlRootElement(localName = "ListPartsResult")
public class ListPartsOutput extends MultipartUploadResultBase {

    @JacksonXmlProperty(localName = "Bucket")
    private String bucket;

    @JacksonXmlProperty(localName = "Key")
    private String key;

    @JacksonXmlProperty(localName = "StorageClass")
    private String storageClass;

    // A boxed Integer rather than an int, so under NON_NULL a marker that was never set is left
    // out instead of being written as 0. The same holds for nextPartNumberMarker and maxParts.
    @JacksonXmlProperty(localName = "PartNumberMarker")
    private Integer partNumberMarker;

    @JacksonXmlProperty(localName = "NextPartNumberMarker")
    private Integer nextPartNumberMarker;

    @JacksonXmlProperty(localName = "MaxParts")
    private Integer maxParts;

    // A boxed Boolean, unlike the primitive truncated flags of the other listings, so IsTruncated
    // is omitted when unset. The field isTruncated with getter getIsTruncated gives the property
    // isTruncated, which is the name the order list holds.
    @JacksonXmlProperty(localName = "IsTruncated")
    private Boolean isTruncated;

    /**
     * Empty, not null, when the upload has no parts yet.
     */
    @JacksonXmlProperty(localName = "Part")
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<Part> part = new ArrayList<>();

    @JsonIgnore
    private Date abortDate;

    @JsonIgnore
    private String abortRuleId;

    @JsonIgnore
    private boolean requesterCharged;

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

    public String getStorageClass() {
        return storageClass;
    }

    public void setStorageClass(String storageClass) {
        this.storageClass = storageClass;
    }

    public Integer getPartNumberMarker() {
        return partNumberMarker;
    }

    public void setPartNumberMarker(Integer partNumberMarker) {
        this.partNumberMarker = partNumberMarker;
    }

    public Integer getNextPartNumberMarker() {
        return nextPartNumberMarker;
    }

    public void setNextPartNumberMarker(Integer nextPartNumberMarker) {
        this.nextPartNumberMarker = nextPartNumberMarker;
    }

    public Integer getMaxParts() {
        return maxParts;
    }

    public void setMaxParts(Integer maxParts) {
        this.maxParts = maxParts;
    }

    public Boolean getIsTruncated() {
        return isTruncated;
    }

    public void setIsTruncated(Boolean isTruncated) {
        this.isTruncated = isTruncated;
    }

    public List<Part> getPart() {
        return part;
    }

    // Replaces the list itself. Passing null drops the empty default, and NON_NULL then leaves out
    // every Part element.
    public void setPart(List<Part> part) {
        this.part = part;
    }

    // @JsonIgnore sits on both the field and the getter. Either one alone is enough to exclude the
    // whole property from the output.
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

    // A primitive, so this reads false unless the setter was called.
    @JsonIgnore
    public boolean isRequesterCharged() {
        return requesterCharged;
    }

    public void setRequesterCharged(boolean requesterCharged) {
        this.requesterCharged = requesterCharged;
    }
}
