package com.vmware.voss.error;

import org.springframework.http.HttpStatus;

/**
 * Error response of a REST call to an outside endpoint: the HTTP status and the response body,
 * which is also the message.
 */
public class RestClientException extends RuntimeException {

    private final HttpStatus statusCode;

    public RestClientException(final HttpStatus statusCode, final String body) {
        super(body);
        this.statusCode = statusCode;
    }

    public HttpStatus getStatusCode() {
        return statusCode;
    }

}
