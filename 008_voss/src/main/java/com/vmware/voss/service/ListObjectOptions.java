/*
 * Read-only view of an object-listing request: bucket and path, filters, paging position and
 * flags; the Long getters return boxed values, so they can be null where the boolean ones cannot.
 */
package com.vmware.voss.service;

public interface ListObjectOptions {
    String getBucketName();

    String getResourcePath();

    boolean isRemoteSite();

    String getPrefix();

    String getDelimiter();

    String getEncodingType();

    Long getMaxKeys();

    boolean isFetchOwner();

    String getContinuationToken();

    String getStartAfter();

    Long getOffset();

    String getOrder();

    String getFilter();

    boolean isStandardResult();

    boolean isIncludeDeleted();

    boolean isRequesterPays();
}
