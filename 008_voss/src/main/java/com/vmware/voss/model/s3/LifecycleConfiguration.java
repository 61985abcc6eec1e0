/*
 * Holds a bucket lifecycle configuration that Jackson reads from and writes to a
 * LifecycleConfiguration XML root, where each rule is a Rule element placed beside the others.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

import javax.validation.Valid;

/**
 * Rule elements repeat directly under the root with no wrapper. A null rule list is omitted.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JacksonXmlRootElement(localName = "LifecycleConfiguration")
public class LifecycleConfiguration {

    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "Rule")
    @Valid
    private List<LifecycleRule> rules;

    public List<LifecycleRule> getRules() {
        return rules;
    }

    public void setRules(List<LifecycleRule> rules) {
        this.rules = rules;
    }
}
