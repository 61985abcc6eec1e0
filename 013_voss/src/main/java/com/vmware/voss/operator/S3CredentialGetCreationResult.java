/*
 * Holds the S3Credential produced by the get-creation operation. It is shaped like
 * S3CredentialCreationResult but is a separate type, so operator signatures stay distinct.
 */
package com.vmware.voss.operator;

import com.vmware.voss.model.S3Credential;

public class S3CredentialGetCreationResult implements StorageEntityOperator.EntityOperationResult {
    public S3CredentialGetCreationResult(S3Credential s3Credential) {
        this.s3Credential = s3Credential;
    }

    public S3Credential getS3Credential() {
        return s3Credential;
    }

    S3Credential s3Credential;
}
