/*
 * Reports HTTP 404 whatever the category's status is; both constructors use the category's default
 * message, and the second also formats it with args.
 */
package com.vmware.voss.error;

import org.springframework.http.HttpStatus;

/**
 * 404 - Not Found Exception.
 */
public class NoSuchResourceException extends VossException {

    public NoSuchResourceException(final ErrorCategory category) {
        super(category);
        status = HttpStatus.NOT_FOUND;
    }

    public NoSuchResourceException(final ErrorCategory category, Object... args) {
        super(category, args);
        status = HttpStatus.NOT_FOUND;
    }
}
