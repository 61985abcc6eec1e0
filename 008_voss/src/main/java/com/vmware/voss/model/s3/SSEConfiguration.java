/*
 * Bucket encryption configuration under a ServerSideEncryptionConfiguration root, holding
 * encryption rules as repeated Rule elements without a wrapper.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.ArrayList;
import java.util.List;

@JacksonXmlRootElement(localName = "ServerSideEncryptionConfiguration")
public class SSEConfiguration {

    @JacksonXmlProperty(localName = "Rule")
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<SSERule> sseRules;

    /**
     * Creates and keeps an empty list on first call, so callers never get null and can add rules
     * to it directly.
     */
    public List<SSERule> getSseRules() {
        if (null == sseRules) {
            sseRules = new ArrayList<>();
        }
        return sseRules;
    }

    public void setSseRules(List<SSERule> sseRules) {
        this.sseRules = sseRules;
    }
}
