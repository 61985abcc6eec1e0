/*
 * Raises HTTP 403 through OssException with a message code and optional format arguments, with or
 * without a wrapped cause.
 */
package com.vmware.voss.error;

import org.springframework.http.HttpStatus;

/**
 * 403 - Forbidden Exception.
 */
public class ForbiddenException extends OssException {

    public ForbiddenException(String code, Object... args) {
        super(HttpStatus.FORBIDDEN, code, args);
    }

    public ForbiddenException(final Throwable cause, String code, Object... args) {
        super(cause, HttpStatus.FORBIDDEN, code, args);
    }

}
