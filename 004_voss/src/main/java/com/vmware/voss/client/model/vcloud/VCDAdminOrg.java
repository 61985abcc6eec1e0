/*
 * Maps an admin organization: id and name come from attributes, while FullName, Description and
 * IsEnabled come from capitalized child elements.
 */
package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@SuppressWarnings("Duplicates")
public class VCDAdminOrg {

    @JacksonXmlProperty(isAttribute = true)
    public String id;
    
    @JacksonXmlProperty(isAttribute = true)
    public String name;

    @JacksonXmlProperty(localName = "FullName")
    public String fullName;

    @JacksonXmlProperty(localName = "Description")
    public String description;

    /**
     * This is a primitive boolean, so a missing IsEnabled element reads as false.
     */
    @JacksonXmlProperty(localName = "IsEnabled")
    public boolean isEnabled;
    
    
}
