/*
 * Holds a site's id and name, both read from XML attributes.
 */
package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

public class VCDSite {
    
    @JacksonXmlProperty(isAttribute = true)
    public String id;
    
    @JacksonXmlProperty(isAttribute = true)
    public String name;

}
