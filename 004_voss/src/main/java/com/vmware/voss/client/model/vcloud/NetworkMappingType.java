package com.vmware.voss.client.model.vcloud;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents a network mapping from a source to a target.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NetworkMappingType", propOrder = { "source", "target" })
public class NetworkMappingType {

    // These fields carry only JAXB annotations, so the names Source and Target apply only where
    // JAXB annotations are honoured.
    @XmlElement(name = "Source", required = true)
    protected String source;

    // Both elements are required by the schema mapping, yet the setters take null without a check.
    @XmlElement(name = "Target", required = true)
    protected String target;

    /**
     * Gets the value of the source property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getSource() {
        return source;
    }

    /**
     * Sets the value of the source property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setSource(String value) {
        this.source = value;
    }

    /**
     * Gets the value of the target property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getTarget() {
        return target;
    }

    /**
     * Sets the value of the target property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setTarget(String value) {
        this.target = value;
    }

    /** The content type. */
    public static final String CONTENT_TYPE =
        "application/vnd.vmware.vcloud.networkMapping";

}
