/*
 * Raises HTTP 405 through OssException, carrying a message code and its format arguments and, in
 * the second form, the underlying cause as well.
 */
package com.vmware.voss.error;

import org.springframework.http.HttpStatus;

/**
 * 405 - Method Not Allowed Exception.
 */
public class MethodNotAllowedException extends OssException {

    public MethodNotAllowedException(String code, Object... args) {
        super(HttpStatus.METHOD_NOT_ALLOWED, code, args);
    }

    public MethodNotAllowedException(final Throwable cause, String code, Object... args) {
        super(cause, HttpStatus.METHOD_NOT_ALLOWED, code, args);
    }

}
