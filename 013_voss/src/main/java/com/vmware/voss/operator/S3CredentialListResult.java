/*
 * Returns the credentials produced by a list operation. The getter hands back the stored list
 * reference itself, so callers and this result share one list.
 */
package com.vmware.voss.operator;

import com.vmware.voss.model.S3Credential;

import java.util.List;

public class S3CredentialListResult implements StorageEntityOperator.EntityOperationResult {

    public S3CredentialListResult(List<S3Credential> s3Credentials) {
        this.s3Credentials = s3Credentials;
    }

    public List<S3Credential> getS3Credentials() {
        return s3Credentials;
    }

    List<S3Credential> s3Credentials;
}
