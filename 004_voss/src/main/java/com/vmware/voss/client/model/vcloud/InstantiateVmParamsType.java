package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * Parameters for create/recompose/reconfigure VM.
 * 
 * <p>
 * Java class for InstantiateVmParamsType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="InstantiateVmParamsType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.vmware.com/vcloud/v1.5}VCloudExtensibleType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.vmware.com/vcloud/v1.5}NetworkConnectionSection" minOccurs="0"/>
 *         &lt;element name="ComputerName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element ref="{http://www.vmware.com/vcloud/v1.5}VdcStorageProfile" minOccurs="0"/>
 *         &lt;element name="HardwareCustomization" type="{http://www.vmware.com/vcloud/v1.5}InstantiateVmHardwareCustomizationParamsType" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="id" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InstantiateVmParamsType", propOrder = {
    "networkConnectionSection",
    "computerName",
    "vdcStorageProfile",
    "hardwareCustomization"
})
public class InstantiateVmParamsType
    extends VCloudExtensibleType {

    // Both the JAXB and the Jackson annotation name this element, and only the Jackson one fixes
    // the vCloud v1.5 namespace, so a rename must change both. The schema marks every element of
    // this type optional, so null is a valid state.
    @XmlElement(name = "NetworkConnectionSection")
    @JacksonXmlProperty(localName = "NetworkConnectionSection",
                        namespace = "http://www.vmware.com/vcloud/v1.5")
    protected NetworkConnectionSectionType networkConnectionSection;
    // A plain string with no length or character checks here. Null means no computer name was
    // given.
    @XmlElement(name = "ComputerName")
    @JacksonXmlProperty(localName = "ComputerName",
                        namespace = "http://www.vmware.com/vcloud/v1.5")
    protected String computerName;
    // A reference to a storage profile, optional like the other elements.
    @XmlElement(name = "VdcStorageProfile")
    @JacksonXmlProperty(localName = "VdcStorageProfile",
                        namespace = "http://www.vmware.com/vcloud/v1.5")
    protected ReferenceType vdcStorageProfile;
    // An optional block of hardware customization parameters, written as the HardwareCustomization
    // child element.
    @XmlElement(name = "HardwareCustomization")
    @JacksonXmlProperty(localName = "HardwareCustomization",
                        namespace = "http://www.vmware.com/vcloud/v1.5")
    protected InstantiateVmHardwareCustomizationParamsType hardwareCustomization;
    // Written as an attribute of the parameters element rather than as a child element.
    @XmlAttribute
    @JacksonXmlProperty(isAttribute = true)
    protected String id;

    /**
     * Gets the value of the networkConnectionSection property.
     * 
     * @return possible object is {@link NetworkConnectionSectionType }
     * 
     */
    public NetworkConnectionSectionType getNetworkConnectionSection() {
        return networkConnectionSection;
    }

    /**
     * Sets the value of the networkConnectionSection property.
     * 
     * @param value allowed object is {@link NetworkConnectionSectionType }
     * 
     */
    public void setNetworkConnectionSection(NetworkConnectionSectionType value) {
        this.networkConnectionSection = value;
    }

    /**
     * Gets the value of the computerName property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getComputerName() {
        return computerName;
    }

    /**
     * Sets the value of the computerName property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setComputerName(String value) {
        this.computerName = value;
    }

    /**
     * Gets the value of the vdcStorageProfile property.
     * 
     * @return possible object is {@link ReferenceType }
     * 
     */
    public ReferenceType getVdcStorageProfile() {
        return vdcStorageProfile;
    }

    /**
     * Sets the value of the vdcStorageProfile property.
     * 
     * @param value allowed object is {@link ReferenceType }
     * 
     */
    public void setVdcStorageProfile(ReferenceType value) {
        this.vdcStorageProfile = value;
    }

    /**
     * Gets the value of the hardwareCustomization property.
     * 
     * @return possible object is {@link InstantiateVmHardwareCustomizationParamsType }
     * 
     */
    public InstantiateVmHardwareCustomizationParamsType getHardwareCustomization() {
        return hardwareCustomization;
    }

    /**
     * Sets the value of the hardwareCustomization property.
     * 
     * @param value allowed object is {@link InstantiateVmHardwareCustomizationParamsType }
     * 
     */
    public void setHardwareCustomization(InstantiateVmHardwareCustomizationParamsType value) {
        this.hardwareCustomization = value;
    }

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

    //////////////////////////////////////////////////
    // Constants
    //////////////////////////////////////////////////

    public final static String CONTENT_TYPE = "application/vnd.vmware.vcloud."
        + "instantiateVmParams";
}
