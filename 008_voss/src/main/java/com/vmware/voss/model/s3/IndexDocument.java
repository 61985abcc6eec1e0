package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * The website index document suffix, such as "index.html". A null suffix is omitted, which
 * writes an empty IndexDocument element.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class IndexDocument {

    @JacksonXmlProperty(localName = "Suffix")
    private String suffix;

    public IndexDocument() {
    }

    public IndexDocument(String suffix) {
        this.suffix = suffix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }
}
