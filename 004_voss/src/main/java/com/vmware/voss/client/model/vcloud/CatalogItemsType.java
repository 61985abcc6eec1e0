package com.vmware.voss.client.model.vcloud;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents the list of catalog items.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CatalogItemsType", propOrder = { "catalogItem" })
public class CatalogItemsType extends VCloudExtensibleType {

    // Each reference is written as its own CatalogItem element.
    @XmlElement(name = "CatalogItem")
    protected List<ReferenceType> catalogItem;

    /**
     * Gets the value of the catalogItem property. <p> This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present
     * inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the catalogItem property. <p> For example, to add a new item, do as follows: <pre>
     * getCatalogItem().add(newItem); </pre>
     *
     * <p>
     * Objects of the following type(s) are allowed in the list {@link ReferenceType }
     *
     *
     */
    public List<ReferenceType> getCatalogItem() {
        // Creating the list here means the getter never returns null and callers can add to it
        // directly. Until the first call, the field may still be null.
        if (catalogItem == null) {
            catalogItem = new ArrayList<ReferenceType>();
        }
        return this.catalogItem;
    }

}
