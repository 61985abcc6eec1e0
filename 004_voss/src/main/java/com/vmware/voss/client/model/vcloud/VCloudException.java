/*
 * A RestClientException subtype that hands its HTTP status and status text unchanged to the parent
 * constructor.
 */
package com.vmware.voss.client.model.vcloud;

import com.vmware.voss.error.RestClientException;

import org.springframework.http.HttpStatus;

/**
 * vCloud Exception
 */
@SuppressWarnings("Duplicates")
public class VCloudException extends RestClientException {

    public VCloudException(HttpStatus statusCode, String statusText) {
        super(statusCode, statusText);
    }

}
