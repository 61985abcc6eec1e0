/*
 * Raises HTTP 404 through OssException with a message code and format arguments, optionally
 * wrapping the underlying cause.
 */
package com.vmware.voss.error;

import org.springframework.http.HttpStatus;

/**
 * 404 - Not Found Exception.
 */
public class NotFoundException extends OssException {

    public NotFoundException(String code, Object... args) {
        super(HttpStatus.NOT_FOUND, code, args);
    }

    public NotFoundException(final Throwable cause, String code, Object... args) {
        super(cause, HttpStatus.NOT_FOUND, code, args);
    }

}
