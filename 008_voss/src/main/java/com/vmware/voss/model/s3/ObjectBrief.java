package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.Date;

/**
 * One Contents entry of an S3 object listing. The owner is left out when null (fetch-owner not
 * requested), and the from-OVA flag only when it was never set.
 */
public class ObjectBrief extends ObjectRef {

    // The 'Z' is a literal, so the text is UTC only when the mapper formats in UTC (the default).
    @JacksonXmlProperty(localName = "LastModified")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    private Date lastModified;

    @JacksonXmlProperty(localName = "ETag")
    private String etag;

    @JacksonXmlProperty(localName = "Size")
    private long size;

    @JacksonXmlProperty(localName = "StorageClass")
    private String storageClass;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JacksonXmlProperty(localName = "Owner")
    private Owner owner;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean fromOva;

    public ObjectBrief() {
    }

    /**
     * Copies the listing fields of the source, so an extended object can be listed in its plain
     * form. The owner instance is shared, not copied.
     */
    public ObjectBrief(ObjectBrief source) {
        super(source.getKey(), source.getVersionId());
        this.lastModified = source.getLastModified();
        this.etag = source.getEtag();
        this.size = source.getSize();
        this.storageClass = source.getStorageClass();
        this.owner = source.getOwner();
        this.fromOva = source.getFromOva();
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getStorageClass() {
        return storageClass;
    }

    public void setStorageClass(String storageClass) {
        this.storageClass = storageClass;
    }

    public Owner getOwner() {
        return owner;
    }

    public void setOwner(Owner owner) {
        this.owner = owner;
    }

    public Boolean getFromOva() {
        return fromOva;
    }

    public void setFromOva(Boolean fromOva) {
        this.fromOva = fromOva;
    }
}
