/*
 * Holds a bucket's four public-access-block flags as the root element
 * PublicAccessBlockConfiguration, which Jackson reads and writes through the getters and setters.
 * Each with-method calls its setter, so a later change to a setter applies to both paths, and
 * returns the same instance. A caller can therefore build a full configuration in one expression,
 * such as new
 * PublicAccessBlockConfiguration().withBlockPublicAcls(true).withIgnorePublicAcls(false). No flag
 * depends on another, so the calls may come in any order, and repeating one keeps the last value.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * The four flags are Boolean rather than boolean, so an absent element stays null and is omitted
 * from output. The with-methods return this for chaining.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JacksonXmlRootElement(localName = "PublicAccessBlockConfiguration")
public class PublicAccessBlockConfiguration {

    /**
     * Null means the element was not present, which differs from an explicit false that is written
     * out.
     */
    @JacksonXmlProperty(localName = "BlockPublicAcls")
    private Boolean blockPublicAcls;

    @JacksonXmlProperty(localName = "IgnorePublicAcls")
    private Boolean ignorePublicAcls;

    @JacksonXmlProperty(localName = "BlockPublicPolicy")
    private Boolean blockPublicPolicy;

    @JacksonXmlProperty(localName = "RestrictPublicBuckets")
    private Boolean restrictPublicBuckets;

    public Boolean getBlockPublicAcls() {
        return blockPublicAcls;
    }

    public void setBlockPublicAcls(Boolean blockPublicAcls) {
        this.blockPublicAcls = blockPublicAcls;
    }

    /**
     * Passing null clears the flag, so it is omitted from output again.
     */
    public PublicAccessBlockConfiguration withBlockPublicAcls(Boolean blockPublicAcls) {
        setBlockPublicAcls(blockPublicAcls);
        return this;
    }

    public Boolean getIgnorePublicAcls() {
        return ignorePublicAcls;
    }

    public void setIgnorePublicAcls(Boolean ignorePublicAcls) {
        this.ignorePublicAcls = ignorePublicAcls;
    }

    public PublicAccessBlockConfiguration withIgnorePublicAcls(Boolean ignorePublicAcls) {
        setIgnorePublicAcls(ignorePublicAcls);
        return this;
    }

    public Boolean getBlockPublicPolicy() {
        return blockPublicPolicy;
    }

    public void setBlockPublicPolicy(Boolean blockPublicPolicy) {
        this.blockPublicPolicy = blockPublicPolicy;
    }

    public PublicAccessBlockConfiguration withBlockPublicPolicy(Boolean blockPublicPolicy) {
        setBlockPublicPolicy(blockPublicPolicy);
        return this;
    }

    public Boolean getRestrictPublicBuckets() {
        return restrictPublicBuckets;
    }

    public void setRestrictPublicBuckets(Boolean restrictPublicBuckets) {
        this.restrictPublicBuckets = restrictPublicBuckets;
    }

    public PublicAccessBlockConfiguration withRestrictPublicBuckets(Boolean restrictPublicBuckets) {
        setRestrictPublicBuckets(restrictPublicBuckets);
        return this;
    }
}
