/*
 * The XML response body listing analytics configurations, with root element
 * ListAnalyticsConfigurationsResult and whatever BaseListConfigurations adds. Null members are
 * omitted on output.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JacksonXmlRootElement(localName = "ListAnalyticsConfigurationsResult")
public class ListAnalyticsConfigurationsResult extends BaseListConfigurations {

    /**
     * With wrapping off, each entry appears as its own AnalyticsConfiguration element directly
     * under the root, and a null list writes no elements at all.
     */
    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "AnalyticsConfiguration")
    private List<AnalyticsConfiguration> analyticsConfiguration;

    public List<AnalyticsConfiguration> getAnalyticsConfiguration() {
        return analyticsConfiguration;
    }

    public void setAnalyticsConfiguration(List<AnalyticsConfiguration> analyticsConfiguration) {
        this.analyticsConfiguration = analyticsConfiguration;
    }
}
