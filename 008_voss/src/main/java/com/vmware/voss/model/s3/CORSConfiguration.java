package com.vmware.voss.model.s3;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

/**
 * CORSRule elements repeat directly under the root with no wrapper.
 */
@JacksonXmlRootElement(localName = "CORSConfiguration")
public class CORSConfiguration {

    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "CORSRule")
    private List<CORSRule> corsRules;

    public CORSConfiguration() {
    }

    /**
     * Keeps the given list itself, without copying it.
     */
    public CORSConfiguration(List<CORSRule> corsRules) {
        this.corsRules = corsRules;
    }

    public List<CORSRule> getCorsRules() {
        return corsRules;
    }

    public void setCorsRules(List<CORSRule> corsRules) {
        this.corsRules = corsRules;
    }
}
