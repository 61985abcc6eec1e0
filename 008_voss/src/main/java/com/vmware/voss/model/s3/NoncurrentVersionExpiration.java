package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import javax.validation.constraints.NotNull;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class NoncurrentVersionExpiration {

    /**
     * The field is a primitive int, so a missing NoncurrentDays element leaves the value at 0.
     */
    @NotNull(message = "E_FIELD_MANDATORY")
    @JacksonXmlProperty(localName = "NoncurrentDays")
    private int noncurrentDays;

    public int getNoncurrentDays() {
        return noncurrentDays;
    }

    public void setNoncurrentDays(int noncurrentDays) {
        this.noncurrentDays = noncurrentDays;
    }
}
