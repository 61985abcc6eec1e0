/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.vmware.voss.k8s.data.model.error;

/**
 * Back agent startup exception.
 */
public class BackAgentStartException extends RuntimeException {
    public BackAgentStartException(final String message) {
        super(message);
    }
}
