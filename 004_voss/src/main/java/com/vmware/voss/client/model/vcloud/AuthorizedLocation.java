/*
 * Holds location values bound from XML elements such as LocationId and SiteName, and copies them,
 * with the local flag inherited from LocalAware, into a new AssociatedOrg on each call.
 */
package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.vmware.voss.client.model.LocalAware;
import com.vmware.voss.model.AssociatedOrg;

import javax.xml.bind.annotation.XmlType;

/**
 * An organization referred to as Location; {@link #convert()} turns it into an {@link AssociatedOrg}.
 */
@XmlType(name = "Location")
public class AuthorizedLocation extends LocalAware
{
    @JacksonXmlProperty(localName = "LocationId")
    public String id;

    @JacksonXmlProperty(localName = "SiteName")
    public String siteName;

    @JacksonXmlProperty(localName = "OrgName")
    public String orgName;

    @JacksonXmlProperty(localName = "RestApiEndpoint")
    public String restApiEndpoint;

    @JacksonXmlProperty(localName = "UIEndpoint")
    public String uiEndpoint;

    @JacksonXmlProperty(localName = "AuthContext")
    public String authContext;

    public AssociatedOrg convert()
    {
        // Arguments are passed as id, site, org, UI endpoint, then REST endpoint, so the two
        // endpoints go in the reverse of their field order above.
        AssociatedOrg org = new AssociatedOrg(id, siteName, orgName, uiEndpoint, restApiEndpoint);
        org.setAuthContext(authContext);
        org.setLocal(isLocal());
        return org;
    }
}
