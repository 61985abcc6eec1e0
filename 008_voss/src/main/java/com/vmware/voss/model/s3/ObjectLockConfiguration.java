/*
 * Holds a bucket's object lock configuration for XML binding. The with-methods call the matching
 * setter and return the same instance, so a whole configuration can be built in one chained
 * expression before it is written.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * The object lock configuration of a bucket: whether lock is enabled, and the optional rule with
 * the default retention. A missing rule is left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "objectLockEnabled", "rule" })
@JacksonXmlRootElement(localName = "ObjectLockConfiguration")
public class ObjectLockConfiguration {

    // Kept as a string, not a boolean, so the element text passes through exactly as received or
    // set.
    @JacksonXmlProperty(localName = "ObjectLockEnabled")
    private String objectLockEnabled;

    @JacksonXmlProperty(localName = "Rule")
    private ObjectLockRule rule;

    public String getObjectLockEnabled() {
        return objectLockEnabled;
    }

    public void setObjectLockEnabled(String objectLockEnabled) {
        this.objectLockEnabled = objectLockEnabled;
    }

    // Returns this, not a copy, so every call in a chain changes the one object.
    public ObjectLockConfiguration withObjectLockEnabled(String objectLockEnabled) {
        setObjectLockEnabled(objectLockEnabled);
        return this;
    }

    public ObjectLockRule getRule() {
        return rule;
    }

    public void setRule(ObjectLockRule rule) {
        this.rule = rule;
    }

    // Passing null clears the rule, and NON_NULL then leaves the Rule element out of the output.
    public ObjectLockConfiguration withRule(ObjectLockRule rule) {
        setRule(rule);
        return this;
    }
}
