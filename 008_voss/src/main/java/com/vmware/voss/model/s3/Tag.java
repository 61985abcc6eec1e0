/*
 * One key and value pair, read from and written to XML by Jackson, with Key written before Value
 * as @JsonPropertyOrder fixes.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * A Tag: a Key and its Value.
 */
@JsonPropertyOrder({ "key", "value" })
public class Tag {

    // Both elements carry the S3 document namespace explicitly, so they are written qualified with
    // it rather than unqualified.
    @JacksonXmlProperty(localName = "Key", namespace = "http://s3.amazonaws.com/doc/2006-03-01/")
    private String key;

    @JacksonXmlProperty(localName = "Value", namespace = "http://s3.amazonaws.com/doc/2006-03-01/")
    private String value;

    public Tag() {
    }

    public Tag(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
