package com.vmware.voss.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The conditional request headers of a get or copy: If-Match, If-None-Match, If-Modified-Since
 * and If-Unmodified-Since (or their x-amz-copy-source-if-* forms). The ETag lists start empty
 * and the dates null, which means no condition.
 */
public class ConditionalRequestsConfig {

    private List<String> matchingETagConstraints = new ArrayList<>();
    private List<String> nonmatchingEtagConstraints = new ArrayList<>();
    private Date modifiedSinceConstraint;
    private Date unmodifiedSinceConstraint;

    /**
     * True when any of the four conditions is set.
     */
    public boolean hasConditionalConfig() {
        return !matchingETagConstraints.isEmpty()
                || !nonmatchingEtagConstraints.isEmpty()
                || modifiedSinceConstraint != null
                || unmodifiedSinceConstraint != null;
    }

    public List<String> getMatchingETagConstraints() {
        return matchingETagConstraints;
    }

    public void setMatchingETagConstraints(List<String> matchingETagConstraints) {
        this.matchingETagConstraints = matchingETagConstraints;
    }

    public List<String> getNonmatchingEtagConstraints() {
        return nonmatchingEtagConstraints;
    }

    public void setNonmatchingEtagConstraints(List<String> nonmatchingEtagConstraints) {
        this.nonmatchingEtagConstraints = nonmatchingEtagConstraints;
    }

    public Date getModifiedSinceConstraint() {
        return modifiedSinceConstraint;
    }

    public void setModifiedSinceConstraint(Date modifiedSinceConstraint) {
        this.modifiedSinceConstraint = modifiedSinceConstraint;
    }

    public Date getUnmodifiedSinceConstraint() {
        return unmodifiedSinceConstraint;
    }

    public void setUnmodifiedSinceConstraint(Date unmodifiedSinceConstraint) {
        this.unmodifiedSinceConstraint = unmodifiedSinceConstraint;
    }
}
