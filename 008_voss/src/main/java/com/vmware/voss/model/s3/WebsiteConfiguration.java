/*
 * Static website settings for a bucket under a WebsiteConfiguration root: an index document, an
 * error document, a redirect for every request and a list of routing rules. Null parts are omitted
 * on output. Nothing here checks which combinations are allowed.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JacksonXmlRootElement(localName = "WebsiteConfiguration")
public class WebsiteConfiguration {
    @JacksonXmlProperty(localName = "IndexDocument")
    private IndexDocument indexDocument;

    @JacksonXmlProperty(localName = "ErrorDocument")
    private ErrorDocument errorDocument;

    /**
     * Uses the same GeneralRedirect type as the redirect inside each routing rule.
     */
    @JacksonXmlProperty(localName = "RedirectAllRequestsTo")
    private GeneralRedirect redirectAllRequestsTo;

    /**
     * Wrapped list: each RoutingRule element sits inside a single RoutingRules element.
     */
    @JacksonXmlElementWrapper(localName = "RoutingRules")
    @JacksonXmlProperty(localName = "RoutingRule")
    private List<RoutingRule> routingRules;


    public IndexDocument getIndexDocument() {
        return indexDocument;
    }

    public void setIndexDocument(IndexDocument indexDocument) {
        this.indexDocument = indexDocument;
    }

    public ErrorDocument getErrorDocument() {
        return errorDocument;
    }

    public void setErrorDocument(ErrorDocument errorDocument) {
        this.errorDocument = errorDocument;
    }

    public GeneralRedirect getRedirectAllRequestsTo() {
        return redirectAllRequestsTo;
    }

    public void setRedirectAllRequestsTo(GeneralRedirect redirectAllRequestsTo) {
        this.redirectAllRequestsTo = redirectAllRequestsTo;
    }

    /**
     * Returns the list as stored, so it is null when no rules were given; unlike S3KeyFilter, no
     * empty list is created.
     */
    public List<RoutingRule> getRoutingRules() {
        return routingRules;
    }

    public void setRoutingRules(List<RoutingRule> routingRules) {
        this.routingRules = routingRules;
    }
}
