package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.Date;

/**
 * The answer to an upload-part-copy: ETag and last modification time of the new part. The source
 * version id is sent as a response header, not in the body.
 */
@JsonPropertyOrder({ "lastModified", "eTag" })
@JacksonXmlRootElement(localName = "CopyPartResult")
public class CopyPartResult extends SSEResultBase {

    // The 'Z' is a literal, so the text is UTC only when the mapper formats in UTC (the default).
    @JacksonXmlProperty(localName = "LastModified")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    private Date lastModified;

    @JacksonXmlProperty(localName = "ETag")
    private String eTag;

    @JsonIgnore
    private String versionId;

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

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
}
