package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * One Error entry of a multi-object delete result: the key and version that could not be deleted,
 * with the S3 error code and a readable message.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "key", "versionId", "code", "message" })
public class DeleteError {

    @JacksonXmlProperty(localName = "Key")
    private String key;

    @JacksonXmlProperty(localName = "VersionId")
    private String versionId;

    @JacksonXmlProperty(localName = "Code")
    private String code;

    @JacksonXmlProperty(localName = "Message")
    private String message;

    public DeleteError(String key, String versionId, String code, String message) {
        this.key = key;
        this.versionId = versionId;
        this.code = code;
        this.message = message;
    }

    public String getKey() {
        return key;
    }

    public String getVersionId() {
        return versionId;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
