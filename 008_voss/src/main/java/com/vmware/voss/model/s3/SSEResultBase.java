/*
 * Base for operation results that carry encryption details: the algorithm, the customer algorithm
 * and the customer key MD5. Each is marked JsonIgnore, so none appears in serialized output;
 * callers reach them only through the getters, and subclasses such as UploadPartResult inherit
 * them.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class SSEResultBase {

    @JsonIgnore
    private String sseAlgorithm;

    @JsonIgnore
    private String customerAlgorithm;

    @JsonIgnore
    private String customerMD5;

    public String getSseAlgorithm() {
        return sseAlgorithm;
    }

    public void setSseAlgorithm(String sseAlgorithm) {
        this.sseAlgorithm = sseAlgorithm;
    }

    public String getCustomerAlgorithm() {
        return customerAlgorithm;
    }

    public void setCustomerAlgorithm(String customerAlgorithm) {
        this.customerAlgorithm = customerAlgorithm;
    }

    public String getCustomerMD5() {
        return customerMD5;
    }

    public void setCustomerMD5(String customerMD5) {
        this.customerMD5 = customerMD5;
    }
}
