/*
 * The XML response body listing metrics configurations. The class name lacks the Result suffix,
 * but the root element written is ListMetricsConfigurationsResult, alongside whatever
 * BaseListConfigurations adds.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JacksonXmlRootElement(localName = "ListMetricsConfigurationsResult")
public class ListMetricsConfigurations extends BaseListConfigurations {

    /**
     * The Java field is plural, yet each entry is written as a single MetricsConfiguration element
     * directly under the root, with no wrapper; a null list writes none.
     */
    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "MetricsConfiguration")
    private List<MetricsConfiguration> metricsConfigurations;

    public List<MetricsConfiguration> getMetricsConfigurations() {
        return metricsConfigurations;
    }

    public void setMetricsConfigurations(List<MetricsConfiguration> metricsConfigurations) {
        this.metricsConfigurations = metricsConfigurations;
    }
}
