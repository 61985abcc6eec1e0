/*
 * Key filter holding a list of filter rules, written as repeated FilterRule elements with no
 * wrapping element.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class S3KeyFilter {

    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "FilterRule")
    private List<FilterRule> filterRules;

    /**
     * Creates and keeps an empty list on first call, so callers never get null and can add rules
     * to the returned list directly.
     */
    public List<FilterRule> getFilterRules() {
        if (filterRules == null) {
            filterRules = new ArrayList<>();
        }
        return filterRules;
    }

    public void setFilterRules(List<FilterRule> filterRules) {
        this.filterRules = filterRules;
    }

}
