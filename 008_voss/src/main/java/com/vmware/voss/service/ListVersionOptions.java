/*
 * Read-only parameters of a version listing; getMaxKeys is a boxed Long, so it can be null.
 */
package com.vmware.voss.service;

public interface ListVersionOptions {
    String getBucketName();

    String getPrefix();

    String getDelimiter();

    String getEncodingType();

    Long getMaxKeys();

    String getKeyMarker();

    String getVersionIdMarker();

    boolean isStandardResult();
}
