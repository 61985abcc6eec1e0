package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

/**
 * Where the access logs of a bucket go. Null fields are omitted.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LoggingEnabled {

    @JacksonXmlProperty(localName = "TargetBucket")
    private String targetBucket;

    /**
     * Grant elements sit inside a TargetGrants wrapper. Grantee ids are exchanged between VCD and
     * canonical ids by the service, in place.
     */
    @JacksonXmlElementWrapper(localName = "TargetGrants")
    @JacksonXmlProperty(localName = "Grant")
    private List<Grant> targetGrants;

    @JacksonXmlProperty(localName = "TargetPrefix")
    private String targetPrefix;

    public String getTargetBucket() {
        return targetBucket;
    }

    public void setTargetBucket(String targetBucket) {
        this.targetBucket = targetBucket;
    }

    public List<Grant> getTargetGrants() {
        return targetGrants;
    }

    public void setTargetGrants(List<Grant> targetGrants) {
        this.targetGrants = targetGrants;
    }

    public String getTargetPrefix() {
        return targetPrefix;
    }

    public void setTargetPrefix(String targetPrefix) {
        this.targetPrefix = targetPrefix;
    }
}
