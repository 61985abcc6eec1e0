/*
 * Holds the two match criteria of a rule condition, a key prefix and an HTTP error code, both as
 * plain strings mapped to the XML elements KeyPrefixEquals and HttpErrorCodeReturnedEquals. The
 * no-argument constructor and setters let Jackson fill it, and the two-argument constructor builds
 * one in code.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Null fields are dropped on output, so a condition with only one criterion set writes only that
 * element.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Condition {

    @JacksonXmlProperty(localName = "KeyPrefixEquals")
    private String keyPrefixEquals;

    @JacksonXmlProperty(localName = "HttpErrorCodeReturnedEquals")
    private String httpErrorCodeReturnedEquals;

    public Condition() {
    }

    public Condition(String keyPrefixEquals, String httpErrorCodeReturnedEquals) {
        this.keyPrefixEquals = keyPrefixEquals;
        this.httpErrorCodeReturnedEquals = httpErrorCodeReturnedEquals;
    }

    public String getKeyPrefixEquals() {
        return keyPrefixEquals;
    }

    public void setKeyPrefixEquals(String keyPrefixEquals) {
        this.keyPrefixEquals = keyPrefixEquals;
    }

    public String getHttpErrorCodeReturnedEquals() {
        return httpErrorCodeReturnedEquals;
    }

    public void setHttpErrorCodeReturnedEquals(String httpErrorCodeReturnedEquals) {
        this.httpErrorCodeReturnedEquals = httpErrorCodeReturnedEquals;
    }
}
