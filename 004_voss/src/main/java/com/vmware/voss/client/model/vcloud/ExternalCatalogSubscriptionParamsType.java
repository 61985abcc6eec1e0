package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents the external catalog subscription parameters for the Admin Catalog
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExternalCatalogSubscriptionParamsType", propOrder = { "subscribeToExternalFeeds", "location", "password", "expectedSslThumbprint", "localCopy" })
public class ExternalCatalogSubscriptionParamsType extends VCloudExtensibleType
{

    // The flag is boxed, and isSubscribeToExternalFeeds returns it unchanged, so it can be null.
    // Unboxing a null into a boolean throws NullPointerException.
    @JacksonXmlProperty(localName = "SubscribeToExternalFeeds", namespace = "http://www.vmware.com/vcloud/v1.5")
    protected Boolean subscribeToExternalFeeds;
    // location, password and expectedSslThumbprint are child elements in the v1.5 namespace. None
    // of them is checked here.
    @JacksonXmlProperty(localName = "Location", namespace = "http://www.vmware.com/vcloud/v1.5")
    protected String location;
    // Stored and returned as a plain String, exactly as set.
    @JacksonXmlProperty(localName = "Password", namespace = "http://www.vmware.com/vcloud/v1.5")
    protected String password;
    @JacksonXmlProperty(localName = "ExpectedSslThumbprint", namespace = "http://www.vmware.com/vcloud/v1.5")
    protected String expectedSslThumbprint;

    // Media type for these parameters when they are sent on their own.
    public static final String CONTENT_TYPE = "application/vnd.vmware.admin.externalCatalogSubscriptionParams";

    /**
     * Gets the value of the subscribeToExternalFeeds property.
     *
     * @return possible object is {@link Boolean }
     *
     */
    public Boolean isSubscribeToExternalFeeds()
    {
        return subscribeToExternalFeeds;
    }

    /**
     * Sets the value of the subscribeToExternalFeeds property.
     *
     * @param value allowed object is {@link Boolean }
     *
     */
    public void setSubscribeToExternalFeeds(Boolean value)
    {
        this.subscribeToExternalFeeds = value;
    }

    /**
     * Gets the value of the location property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getLocation()
    {
        return location;
    }

    /**
     * Sets the value of the location property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setLocation(String value)
    {
        this.location = value;
    }

    /**
     * Gets the value of the password property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * Sets the value of the password property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setPassword(String value)
    {
        this.password = value;
    }

    /**
     * Gets the value of the expectedSslThumbprint property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getExpectedSslThumbprint()
    {
        return expectedSslThumbprint;
    }

    /**
     * Sets the value of the expectedSslThumbprint property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setExpectedSslThumbprint(String value)
    {
        this.expectedSslThumbprint = value;
    }
}
