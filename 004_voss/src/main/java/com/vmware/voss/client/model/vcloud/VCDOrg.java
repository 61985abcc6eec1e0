/*
 * Maps an organization card from attributes and child elements; siteId and siteName carry no XML
 * annotation, so they bind under their plain field names.
 */
package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Org card
 */
@SuppressWarnings("Duplicates")
public class VCDOrg {

    @JacksonXmlProperty(isAttribute = true)
    public String id;

    @JacksonXmlProperty(isAttribute = true)
    public String name;

    @JacksonXmlProperty(localName = "FullName")
    public String fullName;

    @JacksonXmlProperty(localName = "Description")
    public String description;

    public String siteId;

    public String siteName;
}
