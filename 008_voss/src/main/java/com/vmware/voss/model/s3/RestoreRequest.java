/*
 * Carries the restore parameters for an object as an XML document rooted at RestoreRequest, which
 * Jackson maps element by element onto these fields. Nested groups map to their own classes, and
 * fields left null are not written back. Nothing here checks which shape a request follows, so
 * fields of the plain and select forms can be set together.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * Body of an object restore request. Every part is optional: a plain restore sets days and the
 * glacier tier, a select restore sets type SELECT, the select parameters and the output location.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JacksonXmlRootElement(localName = "RestoreRequest")
public class RestoreRequest {

    /**
     * Boxed, so a request without Days leaves the SDK expiration unset.
     */
    @JacksonXmlProperty(localName = "Days")
    private Integer days;

    /**
     * Nested group for a plain restore; its tier is held apart from the top-level Tier field
     * below.
     */
    @JacksonXmlProperty(localName = "GlacierJobParameters")
    private GlacierJobParameters glacierJobParameters;

    /**
     * Free string, not checked against any list of restore types here.
     */
    @JacksonXmlProperty(localName = "Type")
    private String type;

    @JacksonXmlProperty(localName = "Tier")
    private String tier;

    @JacksonXmlProperty(localName = "Description")
    private String description;

    /**
     * Used with OutputLocation in a select restore; both stay null in a plain restore.
     */
    @JacksonXmlProperty(localName = "SelectParameters")
    private SelectParameters selectParameters;

    @JacksonXmlProperty(localName = "OutputLocation")
    private OutputLocation outputLocation;

    public Integer getDays() {
        return days;
    }

    public void setDays(Integer days) {
        this.days = days;
    }

    public GlacierJobParameters getGlacierJobParameters() {
        return glacierJobParameters;
    }

    public void setGlacierJobParameters(GlacierJobParameters glacierJobParameters) {
        this.glacierJobParameters = glacierJobParameters;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTier() {
        return tier;
    }

    public void setTier(String tier) {
        this.tier = tier;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public SelectParameters getSelectParameters() {
        return selectParameters;
    }

    public void setSelectParameters(SelectParameters selectParameters) {
        this.selectParameters = selectParameters;
    }

    public OutputLocation getOutputLocation() {
        return outputLocation;
    }

    public void setOutputLocation(OutputLocation outputLocation) {
        this.outputLocation = outputLocation;
    }
}
