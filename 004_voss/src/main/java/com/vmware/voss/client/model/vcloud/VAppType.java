package com.vmware.voss.client.model.vcloud;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for VAppType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="VAppType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{http://www.vmware.com/vcloud/v1.5}AbstractVAppType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="Owner" type="{http://www.vmware.com/vcloud/v1.5}OwnerType" minOccurs="0"/&gt;
 *         &lt;element name="InMaintenanceMode" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="ovfDescriptorUploaded" type="{http://www.w3.org/2001/XMLSchema}boolean" /&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VAppType", propOrder = { "owner", "inMaintenanceMode", "children" })
public class VAppType extends AbstractVAppType {

    // Optional element; null when absent.
    @XmlElement(name = "Owner")
    protected OwnerType owner;
    // Optional element; null when absent, so check it before unboxing.
    @XmlElement(name = "InMaintenanceMode")
    protected Boolean inMaintenanceMode;
    // Bound as an XML attribute, unlike owner and inMaintenanceMode, which are child elements.
    @XmlAttribute
    protected Boolean ovfDescriptorUploaded;
    public static final String CONTENT_TYPE =
            "application/vnd.vmware.vcloud.vApp";

    /**
     * Gets the value of the owner property.
     * 
     * @return possible object is {@link OwnerType }
     * 
     */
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
    public void setOwner(OwnerType value) {
        this.owner = value;
    }

    /**
     * Gets the value of the inMaintenanceMode property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public Boolean isInMaintenanceMode() {
        // Returns null when the element is absent; there is no default.
        return inMaintenanceMode;
    }

    /**
     * Sets the value of the inMaintenanceMode property.
     * 
     * @param value
     *            allowed object is {@link Boolean }
     * 
     */
    public void setInMaintenanceMode(Boolean value) {
        this.inMaintenanceMode = value;
    }

    /**
     * Gets the value of the ovfDescriptorUploaded property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public Boolean isOvfDescriptorUploaded() {
        // Returns null when the attribute is absent; there is no default.
        return ovfDescriptorUploaded;
    }

    /**
     * Sets the value of the ovfDescriptorUploaded property.
     * 
     * @param value
     *            allowed object is {@link Boolean }
     * 
     */
    public void setOvfDescriptorUploaded(Boolean value) {
        this.ovfDescriptorUploaded = value;
    }

}
