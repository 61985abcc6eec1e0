/*
 * Raises HTTP 501 through OssException; the no-argument constructor uses the fixed code
 * SERVICE_NOT_IMPLEMENTED, and the others take a caller-supplied code with arguments and an
 * optional cause.
 */
package com.vmware.voss.error;

import org.springframework.http.HttpStatus;

/**
 * 501 - Not Implemented Exception.
 */
public class NotImplementedException extends OssException {

    public NotImplementedException() {
        super(HttpStatus.NOT_IMPLEMENTED, "SERVICE_NOT_IMPLEMENTED");
    }

    public NotImplementedException(String code, Object... args) {
        super(HttpStatus.NOT_IMPLEMENTED, code, args);
    }

    public NotImplementedException(final Throwable cause, String code, Object... args) {
        super(cause, HttpStatus.NOT_IMPLEMENTED, code, args);
    }

}
