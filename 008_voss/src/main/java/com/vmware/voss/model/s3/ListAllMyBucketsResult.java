/*
 * Maps the S3 bucket listing response to XML, writing the owner first and then the bucket list.
 * Jackson takes the element names and the nesting from the field annotations.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

/**
 * The S3 bucket listing: the owner, then the buckets as Bucket elements inside a Buckets wrapper.
 */
@JsonPropertyOrder({ "owner", "buckets" })
@JacksonXmlRootElement(localName = "ListAllMyBucketsResult")
public class ListAllMyBucketsResult {

    @JacksonXmlProperty(localName = "Owner")
    private Owner owner;

    // The list is wrapped, so every bucket becomes a Bucket element inside one Buckets element,
    // unlike the unwrapped lists of the other listings. The class sets no NON_NULL inclusion of
    // its own.
    @JacksonXmlElementWrapper(localName = "Buckets")
    @JacksonXmlProperty(localName = "Bucket")
    private List<Bucket> buckets;

    public Owner getOwner() {
        return owner;
    }

    public void setOwner(Owner owner) {
        this.owner = owner;
    }

    public List<Bucket> getBuckets() {
        return buckets;
    }

    public void setBuckets(List<Bucket> buckets) {
        this.buckets = buckets;
    }
}
