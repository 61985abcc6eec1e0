package com.vmware.voss.model.s3;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * The legal hold of an object version; the status is ON or OFF.
 */
@JacksonXmlRootElement(localName = "LegalHold")
public class LegalHold {

    @JacksonXmlProperty(localName = "Status")
    private String status;

    public LegalHold() {
    }

    public LegalHold(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
