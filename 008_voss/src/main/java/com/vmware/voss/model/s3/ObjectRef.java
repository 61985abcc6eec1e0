package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * A key and an optional version id, written as the S3 Key and VersionId elements (for example an
 * Object entry of a multi-object Delete request). A null version id means the current version and
 * is left out of the output.
 */
public class ObjectRef {

    @JacksonXmlProperty(localName = "Key")
    private String key;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JacksonXmlProperty(localName = "VersionId")
    private String versionId;

    public ObjectRef() {
    }

    public ObjectRef(String key, String versionId) {
        this.key = key;
        this.versionId = versionId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }
}
