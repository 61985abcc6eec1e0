package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.Date;

/**
 * One Upload entry of a multipart upload listing.
 */
@JsonPropertyOrder({ "key", "uploadId", "initiator", "owner", "storageClass", "initiated" })
public class Upload extends MultipartUploadResultBase {

    @JacksonXmlProperty(localName = "Key")
    private String key;

    @JacksonXmlProperty(localName = "StorageClass")
    private String storageClass;

    // The 'Z' is a literal, so the text is UTC only when the mapper formats in UTC (the default).
    @JacksonXmlProperty(localName = "Initiated")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    private Date initiated;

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

    public Date getInitiated() {
        return initiated;
    }

    public void setInitiated(Date initiated) {
        this.initiated = initiated;
    }
}
