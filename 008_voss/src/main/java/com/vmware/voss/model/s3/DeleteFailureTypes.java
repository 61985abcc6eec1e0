/*
 * Pairs each delete failure kind with its error code text, which getValue returns.
 */
package com.vmware.voss.model.s3;

public enum DeleteFailureTypes {
    ACCESS_DENIED("AccessDenied"),
    INTERNAL_ERROR("InternalError");

    private String value;
    DeleteFailureTypes(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
