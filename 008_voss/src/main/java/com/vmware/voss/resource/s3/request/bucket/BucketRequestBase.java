package com.vmware.voss.resource.s3.request.bucket;

import com.vmware.voss.resource.s3.request.S3RequestBase;

import io.swagger.v3.oas.annotations.Parameter;

/**
 * Base for request objects that address one bucket. The bucket name is bound from the
 * {bucketName} path variable (or set by the caller); the endpoints document it themselves.
 */
public abstract class BucketRequestBase extends S3RequestBase {

    @Parameter(hidden = true)
    private String bucketName;

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }
}
