package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * To capture the common attributes and elements such as href/type of
 * a vCD resource. Different entities inherits from this resource.
 */
public class ResourceType extends VCloudExtensibleType {

    /**
     * Starts as an empty list. useWrapping = false writes each VCDLink as its own Link element
     * directly under the resource, with no wrapper element.
     */
    @JacksonXmlProperty(localName = "Link", namespace = "http://www.vmware.com/vcloud/v1.5")
    @JacksonXmlElementWrapper(useWrapping = false)
    protected List< VCDLink > links = new LinkedList<>();
    /**
     * href and type take their attribute names from the field names.
     */
    @JacksonXmlProperty(isAttribute = true)
    protected String href;
    @JacksonXmlProperty(isAttribute = true)
    protected String type;
    /**
     * Gets the value of the link property.
     *
     * List of links provide more details for a resource.
     *
     *
     */
    public List< VCDLink > getLink() {
        // links can still be null, for example after a deserializer sets it so. It is then
        // replaced with an ArrayList, so the list class may differ from the initial LinkedList.
        // The list is live: with no setter, callers add links through it.
        if (links == null) {
            links = new ArrayList<>();
        }
        return links;
    }

    /**
     * Gets the value of the href property.
     *
     * Contains the URI to the entity.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getHref() {
        return href;
    }

    /**
     * Sets the value of the href property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setHref(String value) {
        this.href = value;
    }

    /**
     * Gets the value of the type property.
     *
     * Contains the Internet media type of the resource.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setType(String value) {
        this.type = value;
    }

}
