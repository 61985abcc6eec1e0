/*
 * Signals an HTTP 503 failure through OssException, built from a fixed default code, from a
 * caller-supplied code with format arguments, or from that code plus a causing throwable.
 */
package com.vmware.voss.error;

import org.springframework.http.HttpStatus;

/**
 * 503 - Service Unavailable Exception.
 */
public class ServiceUnavailableException extends OssException {

    public ServiceUnavailableException() {
        super(HttpStatus.SERVICE_UNAVAILABLE, "SERVICE_NOT_AVAILABLE");
    }

    public ServiceUnavailableException(String code, Object... args) {
        super(HttpStatus.SERVICE_UNAVAILABLE, code, args);
    }

    /**
     * Hands the throwable on to OssException as the cause alongside the 503 status.
     */
    public ServiceUnavailableException(final Throwable cause, String code, Object... args) {
        super(cause, HttpStatus.SERVICE_UNAVAILABLE, code, args);
    }

}
