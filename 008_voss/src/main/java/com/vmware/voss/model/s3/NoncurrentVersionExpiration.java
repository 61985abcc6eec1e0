/*
 * Holds a noncurrent version expiration with a NoncurrentDays count bound from XML, and NON_NULL
 * inclusion drops that count on output when it is unset.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import javax.validation.constraints.NotNull;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class NoncurrentVersionExpiration {

    /**
     * Null when the NoncurrentDays element is absent, so the not-null check refuses it.
     */
    @NotNull(message = "E_FIELD_MANDATORY")
    @JacksonXmlProperty(localName = "NoncurrentDays")
    private Integer noncurrentDays;

    /**
     * This returns a boxed Integer that may be null, so callers must check before unboxing.
     */
    public Integer getNoncurrentDays() {
        return noncurrentDays;
    }

    public void setNoncurrentDays(Integer noncurrentDays) {
        this.noncurrentDays = noncurrentDays;
    }
}
