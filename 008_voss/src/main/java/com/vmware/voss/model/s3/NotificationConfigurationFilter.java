/*
 * Wraps an optional S3Key element inside a notification filter. NON_NULL inclusion leaves S3Key
 * out of output when none is set.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class NotificationConfigurationFilter {

    @JacksonXmlProperty(localName = "S3Key")
    private S3KeyFilter s3Key;

    public S3KeyFilter getS3Key() {
        return s3Key;
    }

    public void setS3Key(S3KeyFilter s3Key) {
        this.s3Key = s3Key;
    }
}
