/*
 * Builds VossException instances that always report HTTP 400 whatever status the given
 * ErrorCategory carries, because each constructor overwrites the protected status field after the
 * superclass has set it from the category.
 */
package com.vmware.voss.error;

import org.springframework.http.HttpStatus;

/**
 * 400 - Bad Request Exception.
 */
public class BadRequestException extends VossException {

    public BadRequestException(final ErrorCategory category) {
        super(category);
        status = HttpStatus.BAD_REQUEST;
    }

    public BadRequestException(final ErrorCategory category, final String messageCode, Object... args) {
        super(messageCode, category, args);
        status = HttpStatus.BAD_REQUEST;
    }

    public BadRequestException(final Throwable cause, final ErrorCategory category, final String messageCode,
            Object... args) {
        super(cause, messageCode, category, args);
        status = HttpStatus.BAD_REQUEST;
    }

}
