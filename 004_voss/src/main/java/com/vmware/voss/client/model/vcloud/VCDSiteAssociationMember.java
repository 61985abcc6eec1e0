/*
 * Maps one member of a site association from child elements, keeping status as a raw string.
 */
package com.vmware.voss.client.model.vcloud;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 *  Site
 */
@SuppressWarnings("Duplicates")
public class VCDSiteAssociationMember {

    @JacksonXmlProperty(localName = "SiteName")
    public String siteName;

    @JacksonXmlProperty(localName = "SiteId")
    public String siteId;

    @JacksonXmlProperty(localName = "RestEndpoint")
    public String restEndpoint;

    @JacksonXmlProperty(localName = "BaseUiEndpoint")
    public String baseUiEndpoint;

    @JacksonXmlProperty(localName = "Status")
    public String status;

    /**
     * Lists the status values a site may report. The status field is a plain String, so nothing
     * here binds it to this enum, and unknown values pass through unchanged.
     */
    public enum SiteStatus {
        /**
         * Site is up and running.
         */
        ACTIVE,

        /**
         * Site has a problem.
         */
        ASYMMETRIC,

        /**
         * Site has not been reached.
         */
        UNREACHABLE
    }

}
