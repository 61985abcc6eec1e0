/*
 * Holds one user row from a paged user query, with every field read from an XML attribute of the
 * record element, not from child elements.
 */
package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * vCD and vCAT interface
 */
@SuppressWarnings("Duplicates")
public class UserRecord {
    
    @JacksonXmlProperty(isAttribute = true)
    public String fullName;

    @JacksonXmlProperty(isAttribute = true)
    public boolean isEnabled;
    
    @JacksonXmlProperty(isAttribute = true)
    public String name;

    @JacksonXmlProperty(isAttribute = true)
    public String id;
}
