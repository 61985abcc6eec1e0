/*
 * Models one page of an S3 ListObjectsV2 response as a Jackson bean that a caller fills through
 * setters and the mapper writes as XML. Each field maps to the element its annotation names.
 * @JsonPropertyOrder lists property names rather than element names, and fields are written in
 * that order. Paging follows the S3 token pair: continuationToken echoes the token the request
 * sent, and a client sends nextContinuationToken back to get the following page.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

/**
 * The S3 object listing (ListObjectsV2 form). Objects are repeated Contents elements and folders
 * repeated CommonPrefixes elements directly under the root; optional values that are null are left
 * out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "name", "prefix", "delimiter", "startAfter", "encodingType", "keyCount", "maxKeys",
        "continuationToken", "nextContinuationToken", "truncated", "objectBrief", "commonPrefixes" })
@JacksonXmlRootElement(localName = "ListBucketResult")
public class ListBucketResult {

    @JacksonXmlProperty(localName = "Name")
    private String name;

    @JacksonXmlProperty(localName = "Prefix")
    private String prefix;

    @JacksonXmlProperty(localName = "Delimiter")
    private String delimiter;

    @JacksonXmlProperty(localName = "StartAfter")
    private String startAfter;

    @JacksonXmlProperty(localName = "EncodingType")
    private String encodingType;

    // A primitive int, so KeyCount is always written, even under NON_NULL, which drops only nulls.
    // An empty page that never set it writes 0.
    @JacksonXmlProperty(localName = "KeyCount")
    private int keyCount;

    // A long, while keyCount is an int. Both are primitives and read 0 until set.
    @JacksonXmlProperty(localName = "MaxKeys")
    private long maxKeys;

    @JacksonXmlProperty(localName = "ContinuationToken")
    private String continuationToken;

    @JacksonXmlProperty(localName = "NextContinuationToken")
    private String nextContinuationToken;

    // Named truncated so that the isTruncated getter gives the property "truncated", the name the
    // order list uses. The element is still IsTruncated. As a primitive it is always written, as
    // false when unset.
    @JacksonXmlProperty(localName = "IsTruncated")
    private boolean truncated;

    // Unwrapped, so each object is its own Contents element directly under the root. For example,
    // two objects give two Contents elements and no enclosing list element. The order list refers
    // to this field by its property name, objectBrief.
    @JacksonXmlProperty(localName = "Contents")
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<ObjectBrief> objectBrief;

    // Also unwrapped, so folders appear as repeated CommonPrefixes elements. They come after the
    // Contents elements because commonPrefixes is last in the property order.
    @JacksonXmlProperty(localName = "CommonPrefixes")
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<CommonPrefixes> commonPrefixes;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public String getStartAfter() {
        return startAfter;
    }

    public void setStartAfter(String startAfter) {
        this.startAfter = startAfter;
    }

    public String getEncodingType() {
        return encodingType;
    }

    public void setEncodingType(String encodingType) {
        this.encodingType = encodingType;
    }

    public int getKeyCount() {
        return keyCount;
    }

    public void setKeyCount(int keyCount) {
        this.keyCount = keyCount;
    }

    public long getMaxKeys() {
        return maxKeys;
    }

    public void setMaxKeys(long maxKeys) {
        this.maxKeys = maxKeys;
    }

    public String getContinuationToken() {
        return continuationToken;
    }

    public void setContinuationToken(String continuationToken) {
        this.continuationToken = continuationToken;
    }

    public String getNextContinuationToken() {
        return nextContinuationToken;
    }

    public void setNextContinuationToken(String nextContinuationToken) {
        this.nextContinuationToken = nextContinuationToken;
    }

    // The "is" prefix on a boolean getter makes Jackson derive the property name truncated, which
    // matches the order list.
    public boolean isTruncated() {
        return truncated;
    }

    public void setTruncated(boolean truncated) {
        this.truncated = truncated;
    }

    public List<ObjectBrief> getObjectBrief() {
        return objectBrief;
    }

    public void setObjectBrief(List<ObjectBrief> objectBrief) {
        this.objectBrief = objectBrief;
    }

    public List<CommonPrefixes> getCommonPrefixes() {
        return commonPrefixes;
    }

    public void setCommonPrefixes(List<CommonPrefixes> commonPrefixes) {
        this.commonPrefixes = commonPrefixes;
    }
}
