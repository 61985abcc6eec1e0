/*
 * Holds the list of network configurations inside a NetworkConfigSection, as nested by
 * InstantiationParamsType, along with an Info child.
 */
package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NetworkConfigSection", propOrder = {"Info","NetworkConfig"})

public class NetworkConfigSectionType {
    // Written in the OVF envelope namespace, unlike the list. It has no getter or setter, and Info
    // declares no fields.
    @JacksonXmlProperty(localName = "Info", namespace = "http://schemas.dmtf.org/ovf/envelope/1")
    private NetworkConfigSectionType.Info info;

    public List<NetworkConfigType> getNetworkConfig() {
        return networkConfig;
    }

    public void setNetworkConfig(List<NetworkConfigType> networkConfig) {
        this.networkConfig = networkConfig;
    }

    // Wrapping is off, so each entry becomes its own NetworkConfig element directly under the
    // section. The list stays null unless set.
    @JacksonXmlElementWrapper(localName = "NetworkConfig", namespace = "http://www.vmware.com/vcloud/v1.5", useWrapping = false)
    @JacksonXmlProperty(localName = "NetworkConfig", namespace = "http://www.vmware.com/vcloud/v1.5")
    private List<NetworkConfigType> networkConfig;

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "Info")
    public static class Info {

    }
}
