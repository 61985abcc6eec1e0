package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Base type for request parameters that name the entity to be created, such as
 * InstantiateOvfParams and UploadVAppTemplateParams.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ParamsType")
public class ParamsType extends VCloudExtensibleType {

    // Written as the name attribute of the params element; null leaves it out.
    @JacksonXmlProperty(isAttribute = true)
    protected String name;

    /**
     * Sets the value of the name property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setName(String value) {
        this.name = value;
    }

}
