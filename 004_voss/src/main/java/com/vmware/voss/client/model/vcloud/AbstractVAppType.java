package com.vmware.voss.client.model.vcloud;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * This is the abstract type from which all vApp and vApp template types inherit.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AbstractVAppType", propOrder = { "vAppParent", "section", "dateCreated" })
public abstract class AbstractVAppType extends ResourceEntityType
{

    // The propOrder above fixes the XML order as VAppParent, then Section, then DateCreated. The
    // deployed attribute is not part of that order.
    @XmlElement(name = "VAppParent")
    protected ReferenceType vAppParent;
    // Each entry is wrapped in a JAXBElement, so it keeps the element name and namespace it was
    // read with. This lets any SectionType subtype round-trip in the OVF envelope namespace.
    @XmlElementRef(name = "Section", namespace = "http://schemas.dmtf.org/ovf/envelope/1", type = JAXBElement.class)
    protected List<JAXBElement<? extends SectionType>> section;
    @XmlElement(name = "DateCreated")
    protected XMLGregorianCalendar dateCreated;
    // Written as an attribute on the vApp element, not as a child element. A null value means the
    // attribute is absent, which is not the same as false.
    @XmlAttribute
    protected Boolean deployed;

    /**
     * Gets the value of the vAppParent property.
     *
     * @return possible object is {@link ReferenceType }
     *
     */
    public ReferenceType getVAppParent()
    {
        return vAppParent;
    }

    /**
     * Sets the value of the vAppParent property.
     *
     * @param value allowed object is {@link ReferenceType }
     *
     */
    public void setVAppParent(ReferenceType value)
    {
        vAppParent = value;
    }

    /**
     * Gets the value of the section property.
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there
     * is not a 'set' method for the section property.
     * <p>
     * For example, to add a new item, do as follows:
     *
     * <pre>
     * getSection().add(newItem);
     * </pre>
     *
     * <p>
     * Objects of the following type(s) are allowed in the list {@link JAXBElement }{@code <}{@link SectionType }{@code >}
     *
     *
     */
    public List<JAXBElement<? extends SectionType>> getSection()
    {
        // The list is created on the first call, so this getter never returns null. Items a caller
        // adds stay in this object.
        if (section == null)
        {
            section = new ArrayList<JAXBElement<? extends SectionType>>();
        }
        return this.section;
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
     * Gets the value of the deployed property.
     *
     * @return possible object is {@link Boolean }
     *
     */
    public Boolean isDeployed()
    {
        return deployed;
    }

    /**
     * Sets the value of the deployed property.
     *
     * @param value allowed object is {@link Boolean }
     *
     */
    public void setDeployed(Boolean value)
    {
        deployed = value;
    }

}
