package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * Request body of a request payment update. The payer is checked by the service, not here.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JacksonXmlRootElement(localName = "RequestPaymentConfiguration")
public class RequestPaymentConfiguration {

    /**
     * "Requester" or "BucketOwner", see {@link Payer}.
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
