/*
 * Models one page of an S3 ListMultipartUploads response for Jackson XML output, filled through
 * setters and written in the order @JsonPropertyOrder gives. Paging uses two markers together.
 * keyMarker and uploadIdMarker echo where this page started. nextKeyMarker and nextUploadIdMarker
 * tell the client where the next page begins when truncated is true. The uploads and the common
 * prefixes close the document.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

/**
 * The in-progress multipart uploads of a bucket (ListMultipartUploadsResult). Uploads and common
 * prefixes are repeated elements directly under the root; null values are left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "bucketName", "keyMarker", "uploadIdMarker", "nextKeyMarker", "nextUploadIdMarker",
        "encodingType", "delimiter", "prefix", "maxUploads", "truncated", "uploads", "commonPrefixes" })
@JacksonXmlRootElement(localName = "ListMultipartUploadsResult")
public class ListBucketUploadsResult {

    // The Java name bucketName is written as the Bucket element. The order list uses the Java
    // name, not the element name.
    @JacksonXmlProperty(localName = "Bucket")
    private String bucketName;

    @JacksonXmlProperty(localName = "KeyMarker")
    private String keyMarker;

    @JacksonXmlProperty(localName = "UploadIdMarker")
    private String uploadIdMarker;

    @JacksonXmlProperty(localName = "NextKeyMarker")
    private String nextKeyMarker;

    @JacksonXmlProperty(localName = "NextUploadIdMarker")
    private String nextUploadIdMarker;

    @JacksonXmlProperty(localName = "EncodingType")
    private String encodingType;

    @JacksonXmlProperty(localName = "Delimiter")
    private String delimiter;

    @JacksonXmlProperty(localName = "Prefix")
    private String prefix;

    // A primitive int, so MaxUploads is always written, as 0 when unset, because NON_NULL drops
    // only nulls.
    @JacksonXmlProperty(localName = "MaxUploads")
    private int maxUploads;

    // A primitive boolean, so IsTruncated is always written, as false when never set. The
    // isTruncated getter gives the property name truncated that the order list uses.
    @JacksonXmlProperty(localName = "IsTruncated")
    private boolean truncated;

    // Unwrapped, so each upload is an Upload element directly under the root with no enclosing
    // element. A null list writes no Upload element at all.
    @JacksonXmlProperty(localName = "Upload")
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<Upload> uploads;

    // Unwrapped in the same way as in the object listing, and it uses the same CommonPrefixes
    // type, so both listings write folders identically.
    @JacksonXmlProperty(localName = "CommonPrefixes")
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<CommonPrefixes> commonPrefixes;

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getKeyMarker() {
        return keyMarker;
    }

    public void setKeyMarker(String keyMarker) {
        this.keyMarker = keyMarker;
    }

    public String getUploadIdMarker() {
        return uploadIdMarker;
    }

    public void setUploadIdMarker(String uploadIdMarker) {
        this.uploadIdMarker = uploadIdMarker;
    }

    public String getNextKeyMarker() {
        return nextKeyMarker;
    }

    public void setNextKeyMarker(String nextKeyMarker) {
        this.nextKeyMarker = nextKeyMarker;
    }

    public String getNextUploadIdMarker() {
        return nextUploadIdMarker;
    }

    public void setNextUploadIdMarker(String nextUploadIdMarker) {
        this.nextUploadIdMarker = nextUploadIdMarker;
    }

    public String getEncodingType() {
        return encodingType;
    }

    public void setEncodingType(String encodingType) {
        this.encodingType = encodingType;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public int getMaxUploads() {
        return maxUploads;
    }

    public void setMaxUploads(int maxUploads) {
        this.maxUploads = maxUploads;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public void setTruncated(boolean truncated) {
        this.truncated = truncated;
    }

    public List<Upload> getUploads() {
        return uploads;
    }

    public void setUploads(List<Upload> uploads) {
        this.uploads = uploads;
    }

    public List<CommonPrefixes> getCommonPrefixes() {
        return commonPrefixes;
    }

    public void setCommonPrefixes(List<CommonPrefixes> commonPrefixes) {
        this.commonPrefixes = commonPrefixes;
    }
}
