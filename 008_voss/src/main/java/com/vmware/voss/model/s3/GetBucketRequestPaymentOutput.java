package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * Response of a request payment read. S3 names the root RequestPaymentConfiguration, the same as
 * the request body.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JacksonXmlRootElement(localName = "RequestPaymentConfiguration")
public class GetBucketRequestPaymentOutput {

    /**
     * One of the {@link Payer} values.
     */
    @JacksonXmlProperty(localName = "Payer")
    private String payer;

    public String getPayer() {
        return payer;
    }

    public void setPayer(String payer) {
        this.payer = payer;
    }
}
