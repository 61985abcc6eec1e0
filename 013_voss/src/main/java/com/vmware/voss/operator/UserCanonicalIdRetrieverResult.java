/*
 * Carries the canonical id string found for a user, the same kind of value that UserGetRequest's
 * single-argument constructor accepts.
 */
package com.vmware.voss.operator;

public class UserCanonicalIdRetrieverResult implements StorageEntityOperator.EntityOperationResult {
    public UserCanonicalIdRetrieverResult(String canonicalId) {
        this.canonicalId = canonicalId;
    }

    public String getCanonicalId() {
        return canonicalId;
    }

    String canonicalId;
}
