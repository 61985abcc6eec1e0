package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents virtual hardware customization parameters of a virtual machine that is being instantiated in a vApp.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InstantiateVmHardwareCustomizationParamsType", propOrder = { "numberOfCpus", "coresPerSocket", "memorySize", "disk" })
public class InstantiateVmHardwareCustomizationParamsType
        extends VCloudExtensibleType {

    // Each value is boxed, so anything left unset stays null rather than 0.
    @JacksonXmlProperty(localName = "NumberOfCpus", namespace = "http://www.vmware.com/vcloud/v1.5")
    protected Integer numberOfCpus;
    // Nothing here checks that either count is positive or that numberOfCpus is a multiple of
    // coresPerSocket.
    @JacksonXmlProperty(localName = "CoresPerSocket", namespace = "http://www.vmware.com/vcloud/v1.5")
    protected Integer coresPerSocket;
    // A Long, where the CPU counts are Integer.
    @JacksonXmlProperty(localName = "MemorySize", namespace = "http://www.vmware.com/vcloud/v1.5")
    protected Long memorySize;

    // Media type for these customization parameters when they are sent on their own.
    public static final String CONTENT_TYPE = "application/vnd.vmware.vcloud.instantiateVmHardwareCustomizationParams";

    /**
     * Gets the value of the numberOfCpus property.
     *
     * @return possible object is {@link Integer }
     *
     */
    public Integer getNumberOfCpus() {
        return numberOfCpus;
    }

    /**
     * Sets the value of the numberOfCpus property.
     *
     * @param value allowed object is {@link Integer }
     *
     */
    public void setNumberOfCpus(Integer value) {
        this.numberOfCpus = value;
    }

    /**
     * Gets the value of the coresPerSocket property.
     *
     * @return possible object is {@link Integer }
     *
     */
    public Integer getCoresPerSocket() {
        return coresPerSocket;
    }

    /**
     * Sets the value of the coresPerSocket property.
     *
     * @param value allowed object is {@link Integer }
     *
     */
    public void setCoresPerSocket(Integer value) {
        this.coresPerSocket = value;
    }

    /**
     * Gets the value of the memorySize property.
     *
     * @return possible object is {@link Long }
     *
     */
    public Long getMemorySize() {
        return memorySize;
    }

    /**
     * Sets the value of the memorySize property.
     *
     * @param value allowed object is {@link Long }
     *
     */
    public void setMemorySize(Long value) {
        this.memorySize = value;
    }
}
