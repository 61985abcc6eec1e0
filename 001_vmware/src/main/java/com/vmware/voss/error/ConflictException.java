/*
 * Builds VossException instances that report HTTP 409 whatever the category's own status is, by
 * overwriting status after the superclass constructor has set it from the category.
 */
package com.vmware.voss.error;

import org.springframework.http.HttpStatus;

/**
 * 409 - Conflict Exception.
 */
public class ConflictException extends VossException {

    public ConflictException(final ErrorCategory category) {
        super(category);
        status = HttpStatus.CONFLICT;
    }

    public ConflictException(final ErrorCategory category, final String messageCode, Object... args) {
        super(messageCode, category, args);
        status = HttpStatus.CONFLICT;
    }
}
