package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Represents a catalog item.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CatalogItemType", propOrder = { "entity", "property", "dateCreated", "versionNumber" })
public class CatalogItemType extends EntityType
{

    // Given a Jackson name only, with no namespace and no JAXB element name.
    @JacksonXmlProperty(localName = "Entity")
    protected ReferenceType entity;
    // DateCreated and VersionNumber carry both JAXB and Jackson names, so both bindings read and
    // write the same element.
    @XmlElement(name = "DateCreated")
    @JacksonXmlProperty(localName = "DateCreated")
    protected XMLGregorianCalendar dateCreated;
    @XmlElement(name = "VersionNumber")
    @JacksonXmlProperty(localName = "VersionNumber")
    protected Long versionNumber;
    // size is an attribute, not a child element. It is a Long, so a missing attribute stays null
    // instead of becoming 0.
    @JacksonXmlProperty(isAttribute = true)
    protected Long size;

    // This hides EntityType.CONTENT_TYPE, so the value read depends on the static type used at the
    // call site.
    public static final String CONTENT_TYPE = "application/vnd.vmware.vcloud.catalogItem";

    /**
     * Gets the value of the entity property.
     *
     * @return possible object is {@link ReferenceType }
     *
     */
    public ReferenceType getEntity()
    {
        return entity;
    }

    /**
     * Sets the value of the entity property.
     *
     * @param value allowed object is {@link ReferenceType }
     *
     */
    public void setEntity(ReferenceType value)
    {
        entity = value;
    }

    /**
     * Gets the value of the dateCreated property.
     *
     * @return possible object is {@link XMLGregorianCalendar }
     *
     */
    public XMLGregorianCalendar getDateCreated()
    {
        return dateCreated;
    }

    /**
     * Sets the value of the dateCreated property.
     *
     * @param value allowed object is {@link XMLGregorianCalendar }
     *
     */
    public void setDateCreated(XMLGregorianCalendar value)
    {
        dateCreated = value;
    }

    /**
     * Gets the value of the versionNumber property.
     *
     * @return possible object is {@link Long }
     *
     */
    public Long getVersionNumber()
    {
        return versionNumber;
    }

    /**
     * Sets the value of the versionNumber property.
     *
     * @param value allowed object is {@link Long }
     *
     */
    public void setVersionNumber(Long value)
    {
        versionNumber = value;
    }

    /**
     * Gets the value of the size property.
     *
     * @return possible object is {@link Long }
     *
     */
    public Long getSize()
    {
        return size;
    }

    /**
     * Sets the value of the size property.
     *
     * @param value allowed object is {@link Long }
     *
     */
    public void setSize(Long value)
    {
        size = value;
    }

}
