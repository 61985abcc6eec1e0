/*
 * Wraps the default retention of an object lock rule, which can be set through the constructor or
 * the setter.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * The Rule of an object lock configuration, holding its default retention.
 */
public class ObjectLockRule {

    @JacksonXmlProperty(localName = "DefaultRetention")
    private DefaultRetention defaultRetention;

    /**
     * The no-argument constructor lets Jackson create the object when reading XML. The retention
     * is then filled from the DefaultRetention element.
     */
    public ObjectLockRule() {
    }

    public ObjectLockRule(DefaultRetention defaultRetention) {
        this.defaultRetention = defaultRetention;
    }

    public DefaultRetention getDefaultRetention() {
        return defaultRetention;
    }

    public void setDefaultRetention(DefaultRetention defaultRetention) {
        this.defaultRetention = defaultRetention;
    }
}
