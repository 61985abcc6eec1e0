/*
 * Fixes the error category to INVALID_ARGUMENT, so status and code come from that category; the
 * no-argument form uses its default message, the others a caller-chosen message code.
 */
package com.vmware.voss.error;

public class InvalidArgumentException extends VossException {
    public InvalidArgumentException() {
        super(ErrorCategory.INVALID_ARGUMENT);
    }

    public InvalidArgumentException(final String messageCode, Object... args) {
        super(messageCode, ErrorCategory.INVALID_ARGUMENT, args);
    }

    public InvalidArgumentException(final Throwable cause, final String messageCode, Object... args) {
        super(cause, messageCode, ErrorCategory.INVALID_ARGUMENT, args);
    }
}
