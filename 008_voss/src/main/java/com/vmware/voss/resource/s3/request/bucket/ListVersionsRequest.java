/*
 * Version-listing request for a bucket: it adds key and version-id markers to the shared listing
 * options and exposes them through ListVersionOptions.
 */
package com.vmware.voss.resource.s3.request.bucket;

import com.vmware.voss.resource.RequestField;
import com.vmware.voss.service.ListVersionOptions;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;

public class ListVersionsRequest extends BucketContainingRequestBase
        implements ListVersionOptions {

    @RequestField(value = "key-marker")
    @Parameter(description = "${api_param.keyMarker}", name = "key-marker",
            in = ParameterIn.QUERY)
    private String keyMarker;

    @RequestField(value = "version-id-marker")
    @Parameter(description = "${api_param.versionIdMarker}", name = "version-id-marker",
            in = ParameterIn.QUERY)
    private String versionIdMarker;

    @Override
    public String getKeyMarker() {
        return keyMarker;
    }

    @Override
    public String getVersionIdMarker() {
        return versionIdMarker;
    }

    public void setKeyMarker(String keyMarker) {
        this.keyMarker = keyMarker;
    }

    public void setVersionIdMarker(String versionIdMarker) {
        this.versionIdMarker = versionIdMarker;
    }

    @Override
    public boolean isStandardResult() {
        // Same rule as the object listing: the standard result is used unless the response type
        // resolves to the JSON constant.
        return !requireJsonResponse();
    }
}
