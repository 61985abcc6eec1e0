/*
 * The XML response body listing inventory configurations, with root element
 * ListInventoryConfigurationsResult and whatever BaseListConfigurations adds. Null members are
 * omitted on output.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JacksonXmlRootElement(localName = "ListInventoryConfigurationsResult")
public class ListInventoryConfigurationsResult extends BaseListConfigurations {

    /**
     * With wrapping off, each entry appears as its own InventoryConfiguration element directly
     * under the root, and a null list writes no elements at all.
     */
    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "InventoryConfiguration")
    private List<InventoryConfiguration> inventoryConfiguration;

    public List<InventoryConfiguration> getInventoryConfiguration() {
        return inventoryConfiguration;
    }

    public void setInventoryConfiguration(List<InventoryConfiguration> inventoryConfiguration) {
        this.inventoryConfiguration = inventoryConfiguration;
    }
}
