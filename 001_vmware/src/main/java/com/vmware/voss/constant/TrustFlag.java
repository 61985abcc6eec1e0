package com.vmware.voss.constant;

/**
 * Indicate how to determine the SSL endpoint is trusted.
 */
public enum TrustFlag {
    /**
     * Perform certificate trust validation against the certificate bundle.
     */
    ENDPOINT,

    /**
     * Skip endpoint trust certificate validation.
     */
    BYPASS
}
