package com.vmware.voss.resource.s3.request.object;

import com.vmware.voss.resource.s3.request.S3RequestBase;

import io.swagger.v3.oas.annotations.Parameter;

/**
 * Base for request objects that address one object. The bucket name and object key are bound from
 * the {bucketName} and {objectKey} path variables; the key is kept as bound, so callers normalize
 * it against the raw request when it may contain slashes.
 */
public abstract class ObjectRequestBase extends S3RequestBase {

    @Parameter(hidden = true)
    private String bucketName;

    @Parameter(hidden = true)
    private String objectKey;

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public void setObjectKey(String objectKey) {
        this.objectKey = objectKey;
    }
}
