package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Replica ownership override of a replication destination. The only owner value S3 accepts is
 * "Destination".
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AccessControlTranslation {

    @JacksonXmlProperty(localName = "Owner")
    private String owner;

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }
}
