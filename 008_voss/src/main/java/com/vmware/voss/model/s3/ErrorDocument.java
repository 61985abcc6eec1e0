package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * The object key returned for website errors. A null key is omitted, which writes an empty
 * ErrorDocument element.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ErrorDocument {

    @JacksonXmlProperty(localName = "Key")
    private String key;

    public ErrorDocument() {
    }

    public ErrorDocument(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
