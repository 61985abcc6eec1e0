package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

/**
 * Container of the site association members of a SiteAssociations document.
 */
@JacksonXmlRootElement(namespace = "http://www.vmware.com/vcloud/v1.5", localName = "SiteAssociations")
public class SiteAssociations {
    // converts aggregator SiteAssociations to list<SiteAssociationMember>
    @JacksonXmlProperty(localName = "SiteAssociationMember", namespace = "http://www.vmware.com/vcloud/v1.5")
    @JacksonXmlElementWrapper(useWrapping = false)
    public List< VCDSiteAssociationMember > siteAssociationMembers;
}
