package com.vmware.voss.model.s3;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * The optional body of a create-bucket request; the location constraint names the region.
 */
@JacksonXmlRootElement(localName = "CreateBucketConfiguration")
public class CreateBucketConfiguration {

    @JacksonXmlProperty(localName = "LocationConstraint")
    private String locationConstraint;

    public String getLocationConstraint() {
        return locationConstraint;
    }

    public void setLocationConstraint(String locationConstraint) {
        this.locationConstraint = locationConstraint;
    }
}
