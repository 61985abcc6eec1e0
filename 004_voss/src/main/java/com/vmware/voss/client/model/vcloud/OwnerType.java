package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Specifies the owner of a resource.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OwnerType", propOrder = { "user" })
public class OwnerType extends ResourceType {
    // With field access and no @XmlElement, JAXB names this element "user" while Jackson writes
    // "User" in the v1.5 namespace; renaming the field changes the JAXB name.
    @JacksonXmlProperty(localName = "User", namespace = "http://www.vmware.com/vcloud/v1.5")
    protected ReferenceType user;
    /**
     * Reference to the owner user.
     *
     *
     * @return
     *     possible object is
     *     {@link ReferenceType }
     *
     */
    public ReferenceType getUser() {
        return user;
    }

    /**
     * Sets the value of the user property.
     *
     * @param value
     *     allowed object is
     *     {@link ReferenceType }
     *
     */
    public void setUser(ReferenceType value) {
        this.user = value;
    }

    /** The content type. */
    public static final String CONTENT_TYPE =
        "application/vnd.vmware.vcloud.owner";

}
