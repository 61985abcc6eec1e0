package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A KMS key offered for SSE-KMS: its ARN, key id and the alias shown for it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class KmsKey {

    private String arn;
    private String keyId;
    private String alias;

    public KmsKey() {
    }

    /**
     * For an alias with no key id of its own, such as the AWS managed "aws/s3" key.
     */
    public KmsKey(String arn, String alias) {
        this.arn = arn;
        this.alias = alias;
    }

    public KmsKey(String arn, String keyId, String alias) {
        this.arn = arn;
        this.keyId = keyId;
        this.alias = alias;
    }

    public String getArn() {
        return arn;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
