/*
 * Fixes the category to INVALID_REQUEST, so status and code come from it; the no-argument form
 * uses the category's default message.
 */
package com.vmware.voss.error;

public class InvalidRequestException extends VossException {
    public InvalidRequestException() {
        super(ErrorCategory.INVALID_REQUEST);
    }

    public InvalidRequestException(final String messageCode, Object... args) {
        super(messageCode, ErrorCategory.INVALID_REQUEST, args);
    }
}
