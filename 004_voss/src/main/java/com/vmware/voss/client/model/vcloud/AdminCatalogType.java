package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents the complex type AdminCatalogType.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdminCatalogType", propOrder = { "catalogStorageProfiles", "externalCatalogSubscriptionParams", "publishExternalCatalogParams" })
@JacksonXmlRootElement(namespace = "http://www.vmware.com/vcloud/v1.5", localName = "AdminCatalog")
public class AdminCatalogType extends CatalogType
{

    // Mapped only through Jackson, as ExternalCatalogSubscriptionParams in the vcloud v1.5
    // namespace.
    @JacksonXmlProperty(localName = "ExternalCatalogSubscriptionParams", namespace = "http://www.vmware.com/vcloud/v1.5")
    protected ExternalCatalogSubscriptionParamsType externalCatalogSubscriptionParams;

    // This hides CatalogType.CONTENT_TYPE rather than overriding it. Which media type a caller
    // gets depends on the static type it names, AdminCatalogType or CatalogType.
    public static final String CONTENT_TYPE = "application/vnd.vmware.admin.catalog";
    /**
     * Gets the value of the externalCatalogSubscriptionParams property.
     *
     * @return possible object is {@link ExternalCatalogSubscriptionParamsType }
     *
     */
    public ExternalCatalogSubscriptionParamsType getExternalCatalogSubscriptionParams() {
        return externalCatalogSubscriptionParams;
    }

    /**
     * Sets the value of the externalCatalogSubscriptionParams property.
     *
     * @param value allowed object is {@link ExternalCatalogSubscriptionParamsType }
     *
     */
    public void setExternalCatalogSubscriptionParams(ExternalCatalogSubscriptionParamsType value) {
        this.externalCatalogSubscriptionParams = value;
    }
}
