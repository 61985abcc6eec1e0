package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.vmware.voss.client.model.Supported;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents error conditions specific to tenant use cases.
 * <br></br>
 * (Ref: see documentation for
 * <tt>ErrorType</tt>)
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TenantErrorType")
@Supported(addedIn = "5.7")
@JacksonXmlRootElement(namespace = "http://www.vmware.com/vcloud/v1.5", localName = "TenantError")
public class TenantErrorType
    extends VCloudExtensibleType
{

    /**
     * A primitive int, so an absent attribute reads as 0. A non-numeric value fails
     * deserialization, while the minor and vendor codes are kept as text.
     */
    @XmlAttribute(required = true)
    @Supported(addedIn = "1.5")
    @JacksonXmlProperty(isAttribute = true)
    protected int majorErrorCode;
    /**
     * Required only for JAXB; Jackson accepts a document without it and leaves message null.
     */
    @XmlAttribute(required = true)
    @Supported(addedIn = "1.5")
    @JacksonXmlProperty(isAttribute = true)
    protected String message;
    /**
     * Kept as a string, so it is compared as text, never as a number.
     */
    @XmlAttribute(required = true)
    @Supported(addedIn = "1.5")
    @JacksonXmlProperty(isAttribute = true)
    protected String minorErrorCode;
    /**
     * Optional; null when the attribute is absent.
     */
    @XmlAttribute
    @Supported(addedIn = "1.5")
    @JacksonXmlProperty(isAttribute = true)
    protected String vendorSpecificErrorCode;

    /**
     * The major error code.
     *
     *
     * @return
     *     the major error code
     *
     */
    @Supported(addedIn = "1.5")
    public int getMajorErrorCode() {
        return majorErrorCode;
    }

    /**
     * Sets the value of the majorErrorCode property.
     *
     * @param value
     *     the major error code
     *
     */
    @Supported(addedIn = "1.5")
    public void setMajorErrorCode(int value) {
        // Any int is accepted; no range is checked.
        this.majorErrorCode = value;
    }

    /**
     * Gets the value of the message property.
     *
     */
    @Supported(addedIn = "1.5")
    public String getMessage() {
        return message;
    }

    /**
     * Sets the value of the message property.
     *
     */
    @Supported(addedIn = "1.5")
    public void setMessage(String value) {
        this.message = value;
    }

    /**
     * Gets the value of the minorErrorCode property.
     *
     */
    @Supported(addedIn = "1.5")
    public String getMinorErrorCode() {
        return minorErrorCode;
    }

    /**
     * Sets the value of the minorErrorCode property.
     *
     */
    @Supported(addedIn = "1.5")
    public void setMinorErrorCode(String value) {
        this.minorErrorCode = value;
    }

    /**
     * Vendor specific error code.
     *
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    @Supported(addedIn = "1.5")
    public String getVendorSpecificErrorCode() {
        return vendorSpecificErrorCode;
    }

    /**
     * Sets the value of the vendorSpecificErrorCode property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    @Supported(addedIn = "1.5")
    public void setVendorSpecificErrorCode(String value) {
        this.vendorSpecificErrorCode = value;
    }

}
