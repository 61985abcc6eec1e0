/*
 * Describes one named network for a NetworkConfigSection. The network name goes out as an
 * attribute, and a Configuration child carries the parent network reference and fence mode. The
 * nested Configuration and ParentNetwork classes are plain holders, each field reached only
 * through its getter and setter.
 */
package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NetworkConfig")
public class NetworkConfigType{
    /**
     * Written as the networkName attribute of the NetworkConfig element.
     */
    @JacksonXmlProperty(isAttribute = true)
    private String networkName;

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }




    /**
     * Written as a Configuration element in the vCloud v1.5 namespace, and null until set.
     */
    @JacksonXmlProperty(localName = "Configuration", namespace = "http://www.vmware.com/vcloud/v1.5")
    private Configuration configuration;

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "Configuration", propOrder = {"ParentNetwork","FenceMode"})
    public static class Configuration {

        public ParentNetwork getParentNetwork() {
            return parentNetwork;
        }

        public void setParentNetwork(ParentNetwork parentNetwork) {
            this.parentNetwork = parentNetwork;
        }

        public String getFenceMode() {
            return fenceMode;
        }

        public void setFenceMode(String fenceMode) {
            this.fenceMode = fenceMode;
        }

        // ParentNetwork and FenceMode are both child elements of Configuration in the vCloud v1.5
        // namespace.
        @JacksonXmlProperty(localName = "ParentNetwork", namespace = "http://www.vmware.com/vcloud/v1.5")
        private ParentNetwork parentNetwork;
        // Kept as a plain string with no check of its value.
        @JacksonXmlProperty(localName = "FenceMode", namespace = "http://www.vmware.com/vcloud/v1.5")
        private String fenceMode;


    }

    /**
     * Refers to the parent network by href and name, both written as attributes of the
     * ParentNetwork element.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "ParentNetwork")
    public static class ParentNetwork {
        @JacksonXmlProperty(isAttribute = true)
        private String href;
        @JacksonXmlProperty(isAttribute = true)
        private String name;

        public String getHref() {
            return href;
        }

        public void setHref(String href) {
            this.href = href;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
