/*
 * Wraps one optional network configuration section for a request body, alongside the fields
 * inherited from VCloudExtensibleType. It nests NetworkConfigSectionType, which in turn holds the
 * NetworkConfigType entries.
 */
package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InstantiationParams", propOrder = {
        "NetworkConfigSection"})
public class InstantiationParamsType extends VCloudExtensibleType {


    // The field is private, so the two accessors below are the only way code outside Jackson
    // reaches it.
    @JacksonXmlProperty(localName = "NetworkConfigSection",
                        namespace = "http://www.vmware.com/vcloud/v1.5")
    private NetworkConfigSectionType networkConfigSection;

    public NetworkConfigSectionType getNetworkConfigSection() {
        return networkConfigSection;
    }

    public void setNetworkConfigSection(NetworkConfigSectionType networkConfigSection) {
        this.networkConfigSection = networkConfigSection;
    }
}
