package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.vmware.voss.client.model.ContentType;
import com.vmware.voss.client.model.Supported;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents the error type in vCloud Directory.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ErrorType", propOrder = { "tenantError" })
@Supported(addedIn="1.5")
@ContentType("application/vnd.vmware.vcloud.error")
@JacksonXmlRootElement(namespace = "http://www.vmware.com/vcloud/v1.5", localName = "Error")
public class ErrorType
        extends TenantErrorType
{
    // ErrorType both extends TenantErrorType and holds one in this field. This field is tagged as
    // added in 5.7, while stackTrace is tagged 1.5.
    @XmlElement(name = "TenantError")
    @Supported(addedIn = "5.7")
    @JacksonXmlProperty(localName = "TenantError", namespace = "http://www.vmware.com/vcloud/v1.5")
    protected TenantErrorType tenantError;
    // stackTrace is an attribute of the Error root element. Both JAXB and Jackson map it as an
    // attribute.
    @XmlAttribute
    @Supported(addedIn = "1.5")
    @JacksonXmlProperty(isAttribute = true)
    protected String stackTrace;

    // This holds the same string as the @ContentType annotation on the class, so change both
    // together.
    public static final String CONTENT_TYPE = "application/vnd.vmware.vcloud.error";

    /**
     * Gets the value of the tenantError property.
     *
     * @return possible object is {@link TenantErrorType }
     *
     */
    @Supported(addedIn = "5.7")
    public TenantErrorType getTenantError() {
        return tenantError;
    }

    /**
     * Sets the value of the tenantError property.
     *
     * @param value allowed object is {@link TenantErrorType }
     *
     */
    @Supported(addedIn = "5.7")
    public void setTenantError(TenantErrorType value) {
        this.tenantError = value;
    }

    /**
     * Gets the value of the stackTrace property.
     *
     * @return possible object is {@link String }
     *
     */
    @Supported(addedIn = "1.5")
    public String getStackTrace() {
        return stackTrace;
    }

    /**
     * Sets the value of the stackTrace property.
     *
     * @param value allowed object is {@link String }
     *
     */
    @Supported(addedIn = "1.5")
    public void setStackTrace(String value) {
        this.stackTrace = value;
    }

}
