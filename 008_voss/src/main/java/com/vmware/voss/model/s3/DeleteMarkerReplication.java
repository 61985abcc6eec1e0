package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Whether delete markers are replicated. The status is kept as given, "Enabled" or "Disabled".
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DeleteMarkerReplication {

    @JacksonXmlProperty(localName = "Status")
    private String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
