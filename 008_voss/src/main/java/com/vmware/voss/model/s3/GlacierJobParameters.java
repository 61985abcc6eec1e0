package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Retrieval tier of a restore: "Standard", "Bulk" or "Expedited", kept as given.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GlacierJobParameters {

    @JacksonXmlProperty(localName = "Tier")
    private String tier;

    public String getTier() {
        return tier;
    }

    public void setTier(String tier) {
        this.tier = tier;
    }
}
