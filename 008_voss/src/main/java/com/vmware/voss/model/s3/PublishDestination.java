/*
 * Wraps the bucket destination that an export is sent to, read from an S3BucketDestination
 * element.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import javax.validation.constraints.NotNull;

public class PublishDestination {

    /**
     * Bean validation rejects a destination without this element and reports E_FIELD_MANDATORY.
     */
    @NotNull(message = "E_FIELD_MANDATORY")
    @JacksonXmlProperty(localName = "S3BucketDestination")
    private S3BucketDestination s3BucketDestination;

    public S3BucketDestination getS3BucketDestination() {
        return s3BucketDestination;
    }

    public void setS3BucketDestination(S3BucketDestination s3BucketDestination) {
        this.s3BucketDestination = s3BucketDestination;
    }

}
