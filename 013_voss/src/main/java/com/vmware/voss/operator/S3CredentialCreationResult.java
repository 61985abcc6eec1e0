/*
 * Wraps the S3Credential returned by a credential-creation operation. The reference is stored as
 * given, so a null credential passes through unchanged.
 */
package com.vmware.voss.operator;

import com.vmware.voss.model.S3Credential;

public class S3CredentialCreationResult implements StorageEntityOperator.EntityOperationResult {
    public S3CredentialCreationResult(S3Credential s3Credential) {
        this.s3Credential = s3Credential;
    }

    public S3Credential getS3Credential() {
        return s3Credential;
    }

    S3Credential s3Credential;
}
