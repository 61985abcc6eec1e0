package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * Paging fields shared by the inventory, analytics and metrics configuration listings. A null
 * token is omitted from output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class BaseListConfigurations {

    /**
     * The token the listing was requested with.
     */
    @JacksonXmlProperty(localName = "ContinuationToken")
    private String continuationToken;

    /**
     * Always written, as true or false.
     */
    @JacksonXmlProperty(localName = "IsTruncated")
    private boolean truncated;

    /**
     * Set only when the listing is truncated; pass it back to read the next page.
     */
    @JacksonXmlProperty(localName = "NextContinuationToken")
    private String nextContinuationToken;

    public String getContinuationToken() {
        return continuationToken;
    }

    public void setContinuationToken(String continuationToken) {
        this.continuationToken = continuationToken;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public void setTruncated(boolean truncated) {
        this.truncated = truncated;
    }

    public String getNextContinuationToken() {
        return nextContinuationToken;
    }

    public void setNextContinuationToken(String nextContinuationToken) {
        this.nextContinuationToken = nextContinuationToken;
    }
}
