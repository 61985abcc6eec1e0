/*
 * Wraps an S3 output location under an XML element named "S3"; with NON_NULL inclusion, an unset
 * location is left out of the output.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class OutputLocation {

    @JacksonXmlProperty(localName = "S3")
    private S3Location s3;

    public S3Location getS3() {
        return s3;
    }

    public void setS3(S3Location s3) {
        this.s3 = s3;
    }
}
