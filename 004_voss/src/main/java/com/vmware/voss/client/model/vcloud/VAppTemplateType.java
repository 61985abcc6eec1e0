package com.vmware.voss.client.model.vcloud;

import com.vmware.voss.client.model.ContentType;
import com.vmware.voss.client.model.Supported;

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
 * A vApp template.
 * <p>
 * 
 * <p>
 * Java class for VAppTemplateType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="VAppTemplateType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{http://www.vmware.com/vcloud/v1.5}ResourceEntityType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="Owner" type="{http://www.vmware.com/vcloud/v1.5}OwnerType" minOccurs="0"/&gt;
 *         &lt;element name="Children" type="{http://www.vmware.com/vcloud/v1.5}VAppTemplateChildrenType" minOccurs="0"/&gt;
 *         &lt;element ref="{http://schemas.dmtf.org/ovf/envelope/1}Section" maxOccurs="unbounded" minOccurs="0"/&gt;
 *         &lt;element name="VAppScopedLocalId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="DefaultStorageProfile" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="DateCreated" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="goldMaster" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" /&gt;
 *       &lt;attribute name="ovfDescriptorUploaded" type="{http://www.w3.org/2001/XMLSchema}boolean" /&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VAppTemplateType", propOrder = { "owner", "children", "section",
      "vAppScopedLocalId", "defaultStorageProfile", "dateCreated" })
@Supported(addedIn = "1.5")
@ContentType(VAppTemplateType.CONTENT_TYPE)
public class VAppTemplateType extends ResourceEntityType {

    // Optional element; null when absent.
    @XmlElement(name = "Owner")
    @Supported(addedIn = "1.5")
    protected OwnerType owner;
    // Optional element; null when the template has no child templates.
    @XmlElement(name = "Children")
    @Supported(addedIn = "1.5")
    protected VAppTemplateChildrenType children;
    // Each entry keeps its JAXBElement wrapper, so the element name and OVF envelope namespace
    // survive. Entries can be different SectionType subtypes.
    @XmlElementRef(name = "Section", namespace = "http://schemas.dmtf.org/ovf/envelope/1", type = JAXBElement.class)
    @Supported(addedIn = "1.5")
    protected List<JAXBElement<? extends SectionType>> section;
    @XmlElement(name = "VAppScopedLocalId")
    @Supported(addedIn = "1.5")
    protected String vAppScopedLocalId;
    // Supported only from 5.1, as is dateCreated; older servers leave both null.
    @XmlElement(name = "DefaultStorageProfile")
    @Supported(addedIn = "5.1")
    protected String defaultStorageProfile;
    @XmlElement(name = "DateCreated")
    @Supported(addedIn = "5.1")
    protected XMLGregorianCalendar dateCreated;
    // Stored as Boolean so an absent attribute stays distinct from false when written back.
    // isGoldMaster applies the default.
    @XmlAttribute
    @Supported(addedIn = "1.5")
    protected Boolean goldMaster;
    @XmlAttribute
    @Supported(addedIn = "1.5")
    protected Boolean ovfDescriptorUploaded;
    // Referenced by @ContentType on this class, so changing it changes the media type tied to
    // VAppTemplateType.
    public static final String CONTENT_TYPE =
            "application/vnd.vmware.vcloud.vAppTemplate";

    /**
     * Gets the value of the owner property.
     * 
     * @return possible object is {@link OwnerType }
     * 
     */
    @Supported(addedIn = "1.5")
    public OwnerType getOwner() {
        return owner;
    }

    /**
     * Sets the value of the owner property.
     * 
     * @param value
     *            allowed object is {@link OwnerType }
     * 
     */
    @Supported(addedIn = "1.5")
    public void setOwner(OwnerType value) {
        this.owner = value;
    }

    /**
     * Gets the value of the children property.
     * 
     * @return possible object is {@link VAppTemplateChildrenType }
     * 
     */
    @Supported(addedIn = "1.5")
    public VAppTemplateChildrenType getChildren() {
        return children;
    }

    /**
     * Sets the value of the children property.
     * 
     * @param value
     *            allowed object is {@link VAppTemplateChildrenType }
     * 
     */
    @Supported(addedIn = "1.5")
    public void setChildren(VAppTemplateChildrenType value) {
        this.children = value;
    }

    /**
     * Gets the value of the vAppScopedLocalId property.
     * 
     * @return possible object is {@link String }
     * 
     */
    @Supported(addedIn = "1.5")
    public String getVAppScopedLocalId() {
        return vAppScopedLocalId;
    }

    /**
     * Sets the value of the vAppScopedLocalId property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    @Supported(addedIn = "1.5")
    public void setVAppScopedLocalId(String value) {
        this.vAppScopedLocalId = value;
    }

    /**
     * Gets the value of the defaultStorageProfile property.
     * 
     * @return possible object is {@link String }
     * 
     */
    @Supported(addedIn = "5.1")
    public String getDefaultStorageProfile() {
        return defaultStorageProfile;
    }

    /**
     * Sets the value of the defaultStorageProfile property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    @Supported(addedIn = "5.1")
    public void setDefaultStorageProfile(String value) {
        this.defaultStorageProfile = value;
    }

    /**
     * Gets the value of the dateCreated property.
     * 
     * @return possible object is {@link XMLGregorianCalendar }
     * 
     */
    @Supported(addedIn = "5.1")
    public XMLGregorianCalendar getDateCreated() {
        return dateCreated;
    }

    /**
     * Sets the value of the dateCreated property.
     * 
     * @param value
     *            allowed object is {@link XMLGregorianCalendar }
     * 
     */
    @Supported(addedIn = "5.1")
    public void setDateCreated(XMLGregorianCalendar value) {
        this.dateCreated = value;
    }

    /**
     * Gets the value of the goldMaster property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    @Supported(addedIn = "1.5")
    public boolean isGoldMaster() {
        // Maps an absent attribute to false, the schema default, so callers get a primitive and
        // never null.
        return goldMaster == null ? false : goldMaster;
    }

    /**
     * Sets the value of the goldMaster property.
     * 
     * @param value
     *            allowed object is {@link Boolean }
     * 
     */
    public void setGoldMaster(Boolean value) {
        this.goldMaster = value;
    }

    /**
     * Gets the value of the ovfDescriptorUploaded property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    @Supported(addedIn = "1.5")
    public Boolean isOvfDescriptorUploaded() {
        // Has no default: returns null when the attribute was absent, so check it before unboxing.
        return ovfDescriptorUploaded;
    }

    /**
     * Sets the value of the ovfDescriptorUploaded property.
     * 
     * @param value
     *            allowed object is {@link Boolean }
     * 
     */
    @Supported(addedIn = "1.5")
    public void setOvfDescriptorUploaded(Boolean value) {
        this.ovfDescriptorUploaded = value;
    }
}
