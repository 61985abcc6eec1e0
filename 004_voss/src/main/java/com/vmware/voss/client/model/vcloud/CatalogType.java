package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Represents the Catalog type.
 */
public class CatalogType {

    /**
     * Written as a child element in the v1.5 namespace. The name, id and operationKey fields below
     * are attributes of the same catalog element.
     */
    @JacksonXmlProperty(localName = "CatalogItems", namespace = "http://www.vmware.com/vcloud/v1.5")
    protected CatalogItemsType catalogItems;

    /**
     * CatalogType extends nothing, so it declares its own name, id and operationKey. It does not
     * get them from EntityType or IdentifiableResourceType.
     */
    @JacksonXmlProperty(isAttribute = true)
    protected String name;
    @JacksonXmlProperty(isAttribute = true)
    protected String id;
    @JacksonXmlProperty(isAttribute = true)
    protected String operationKey;

    /**
     * AdminCatalogType declares a field with this same name that hides this one.
     */
    public static final String CONTENT_TYPE = "application/vnd.vmware.vcloud.catalog";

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

    /**
     * Gets the value of the operationKey property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getOperationKey() {
        return operationKey;
    }

    /**
     * Sets the value of the operationKey property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setOperationKey(String value) {
        this.operationKey = value;
    }

    /**
     * Gets the value of the name property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the catalogItems property.
     *
     * @return possible object is {@link CatalogItemsType }
     *
     */
    public CatalogItemsType getCatalogItems() {
        return catalogItems;
    }

    /**
     * Sets the value of the catalogItems property.
     *
     * @param value allowed object is {@link CatalogItemsType }
     *
     */
    public void setCatalogItems(CatalogItemsType value) {
        this.catalogItems = value;
    }

}
