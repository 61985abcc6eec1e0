package com.vmware.voss.client.model.vcloud;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents a hard disk virtual hardware item to be added to an existing VM.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "size" })
public class Disk extends VCloudExtensibleType {

    // Boxed, so a missing Size element stays null rather than 0.
    @XmlElement(name = "Size")
    protected Long size;
    // instanceId is an attribute. The empty XmlType name above makes Disk an anonymous type for
    // JAXB.
    @XmlAttribute
    protected String instanceId;

    /**
     * Gets the value of the size property.
     *
     * @return possible object is {@link Long }
     *
     */
    public Long getSize() {
        return size;
    }

    /**
     * Sets the value of the size property.
     *
     * @param value allowed object is {@link Long }
     *
     */
    public void setSize(Long value) {
        this.size = value;
    }

    /**
     * Gets the value of the instanceId property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getInstanceId() {
        return instanceId;
    }

    /**
     * Sets the value of the instanceId property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setInstanceId(String value) {
        this.instanceId = value;
    }

}
