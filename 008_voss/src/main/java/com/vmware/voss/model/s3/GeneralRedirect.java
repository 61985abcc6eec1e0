/*
 * Holds one website redirect as five optional text values that Jackson maps to XML elements by
 * their local names.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Used both for RedirectAllRequestsTo, where only host name and protocol apply, and for the
 * Redirect of a routing rule. Null fields are omitted from output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GeneralRedirect {

    @JacksonXmlProperty(localName = "HostName")
    private String hostName;

    /**
     * Kept as text, such as "301", so the code passes through without being parsed or checked as a
     * number.
     */
    @JacksonXmlProperty(localName = "HttpRedirectCode")
    private String httpRedirectCode;

    /**
     * Also kept as given text, for example "http" or "https".
     */
    @JacksonXmlProperty(localName = "Protocol")
    private String protocol;

    /**
     * S3 accepts either this or ReplaceKeyWith in one redirect, not both; the class stores
     * whichever values are set.
     */
    @JacksonXmlProperty(localName = "ReplaceKeyPrefixWith")
    private String replaceKeyPrefixWith;

    @JacksonXmlProperty(localName = "ReplaceKeyWith")
    private String replaceKeyWith;

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getHttpRedirectCode() {
        return httpRedirectCode;
    }

    public void setHttpRedirectCode(String httpRedirectCode) {
        this.httpRedirectCode = httpRedirectCode;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getReplaceKeyPrefixWith() {
        return replaceKeyPrefixWith;
    }

    public void setReplaceKeyPrefixWith(String replaceKeyPrefixWith) {
        this.replaceKeyPrefixWith = replaceKeyPrefixWith;
    }

    public String getReplaceKeyWith() {
        return replaceKeyWith;
    }

    public void setReplaceKeyWith(String replaceKeyWith) {
        this.replaceKeyWith = replaceKeyWith;
    }
}
