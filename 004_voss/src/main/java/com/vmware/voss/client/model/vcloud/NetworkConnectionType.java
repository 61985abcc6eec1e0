/*
 * Holds one network connection entry as a plain bean that both JAXB and Jackson XML can bind. The
 * index, IP addresses, connection state and allocation mode are elements in the vcloud v1.5
 * namespace, while the network value is carried as an XML attribute. Each getter and setter only
 * reads or writes its own field, with no checks or defaults beyond Java's own.
 */
package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With FIELD access, JAXB binds the annotated fields directly rather than going through the
 * accessors below.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NetworkConnectionType", propOrder = {
    "networkConnectionIndex",
    "ipAddress",
    "externalIpAddress",
    "isConnected",
    "macAddress",
    "ipAddressAllocationMode",
    "networkAdapterType"
})
public class NetworkConnectionType
    extends VCloudExtensibleType
{

    // As a primitive int this is 0 when the element is absent, so a missing index cannot be told
    // apart from index 0.
    @JacksonXmlProperty(localName = "NetworkConnectionIndex", namespace = "http://www.vmware.com/vcloud/v1.5")
    @XmlElement(name = "NetworkConnectionIndex")
    protected int networkConnectionIndex;
    @JacksonXmlProperty(localName = "IpAddress", namespace = "http://www.vmware.com/vcloud/v1.5")
    @XmlElement(name = "IpAddress")
    protected String ipAddress;
    @JacksonXmlProperty(localName = "ExternalIpAddress", namespace = "http://www.vmware.com/vcloud/v1.5")
    @XmlElement(name = "ExternalIpAddress")
    protected String externalIpAddress;
    // As a primitive boolean this reads false when the element is absent.
    @JacksonXmlProperty(localName = "IsConnected", namespace = "http://www.vmware.com/vcloud/v1.5")
    @XmlElement(name = "IsConnected")
    protected boolean isConnected;
    // The element is marked required only in the JAXB annotation; the Jackson annotation sets no
    // such flag.
    @JacksonXmlProperty(localName = "IpAddressAllocationMode", namespace = "http://www.vmware.com/vcloud/v1.5")
    @XmlElement(name = "IpAddressAllocationMode", required = true)
    protected String ipAddressAllocationMode;
    // With no localName or namespace given, Jackson takes the attribute name from the field,
    // "network".
    @JacksonXmlProperty(isAttribute = true)
    @XmlAttribute(required = true)
    protected String network;


    public int getNetworkConnectionIndex() {
        return networkConnectionIndex;
    }


    public void setNetworkConnectionIndex(int value) {
        this.networkConnectionIndex = value;
    }


    public String getIpAddress() {
        return ipAddress;
    }


    public void setIpAddress(String value) {
        this.ipAddress = value;
    }


    public String getExternalIpAddress() {
        return externalIpAddress;
    }


    public void setExternalIpAddress(String value) {
        this.externalIpAddress = value;
    }


    // The getter reads "isIsConnected" because the field name already begins with "is".
    public boolean isIsConnected() {
        return isConnected;
    }


    public void setIsConnected(boolean value) {
        this.isConnected = value;
    }


    public String getIpAddressAllocationMode() {
        return ipAddressAllocationMode;
    }


    public void setIpAddressAllocationMode(String value) {
        this.ipAddressAllocationMode = value;
    }


    public String getNetwork() {
        return network;
    }


    public void setNetwork(String value) {
        this.network = value;
    }

}
