/*
 * Wraps the single Frequency value of an inventory schedule, which bean validation requires to be
 * non-null through @NotNull.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import javax.validation.constraints.NotNull;

/**
 * How often inventory results are produced, "Daily" or "Weekly".
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Schedule {

    @NotNull(message = "E_FIELD_MANDATORY")
    @JacksonXmlProperty(localName = "Frequency")
    private String frequency;

    /**
     * The no-argument constructor lets Jackson create the object before setting Frequency; the
     * other constructor sets it directly.
     */
    public Schedule() {
    }

    public Schedule(String frequency) {
        this.frequency = frequency;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }
}
