package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * A null status is omitted, so a bucket whose acceleration was never set gives an empty root.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JacksonXmlRootElement(localName = "AccelerateConfiguration")
public class AccelerateConfiguration {

    /**
     * "Enabled" or "Suspended", kept as a free string.
     */
    @JacksonXmlProperty(localName = "Status")
    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
