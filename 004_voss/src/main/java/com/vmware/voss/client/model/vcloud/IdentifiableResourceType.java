package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Base type for resources that carry an id and an operation key.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IdentifiableResourceType")
public class IdentifiableResourceType extends ResourceType {

    /**
     * id and operationKey are attributes. CatalogType does not extend this class and declares its
     * own copies.
     */
    @JacksonXmlProperty(isAttribute = true)
    protected String id;
    @JacksonXmlProperty(isAttribute = true)
    protected String operationKey;

    /**
     * Gets the value of the id property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Gets the value of the operationKey property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getOperationKey() {
        return operationKey;
    }

    /**
     * Sets the value of the operationKey property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setOperationKey(String value) {
        this.operationKey = value;
    }

}
