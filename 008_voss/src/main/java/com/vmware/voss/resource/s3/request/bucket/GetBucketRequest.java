/*
 * Object-listing request for a bucket. It binds the paging, ordering, filtering, owner and
 * deleted-entry options of a list call and exposes them through ListObjectOptions, on top of the
 * shared prefix, delimiter and key-limit options. The result style is not a bound parameter; it
 * follows the response type resolved for the raw request. Requester-pays is also not a query
 * parameter and is changed only through its setter.
 */
package com.vmware.voss.resource.s3.request.bucket;

import com.vmware.voss.resource.RequestField;
import com.vmware.voss.service.ListObjectOptions;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;

public class GetBucketRequest extends BucketContainingRequestBase implements ListObjectOptions {

    @RequestField(value = "fetch-owner")
    @Parameter(description = "${api_param.fetchOwner}", name = "fetch-owner",
            in = ParameterIn.QUERY)
    private boolean fetchOwner;

    @RequestField(value = "continuation-token")
    @Parameter(description = "${api_param.continuationToken}", name = "continuation-token",
            in = ParameterIn.QUERY)
    private String continuationToken;

    @RequestField(value = "start-after")
    @Parameter(description = "${api_param.start_after}", name = "start-after",
            in = ParameterIn.QUERY)
    private String startAfter;

    @Parameter(description = "${api_param.offset}", name = "offset",
            in = ParameterIn.QUERY, example = "0")
    private Long offset = 0L;

    @Parameter(description = "${api_param.order}", name = "order",
            in = ParameterIn.QUERY)
    private String order;

    @Parameter(description = "${api_param.filter}", name = "filter",
            in = ParameterIn.QUERY)
    private String filter;

    @RequestField(value = "include-deleted")
    @Parameter(description = "${api_param.includeDeleted}", name = "include-deleted",
            in = ParameterIn.QUERY)
    private boolean includeDeleted;

    /**
     * Has no Parameter annotation, so it is not documented as a query parameter. It starts false
     * and changes only through setRequesterPays.
     */
    private boolean isRequesterPays = false;

    @Override
    public boolean isFetchOwner() {
        return this.fetchOwner;
    }

    public void setFetchOwner(boolean fetchOwner) {
        this.fetchOwner = fetchOwner;
    }

    @Override
    public String getContinuationToken() {
        return this.continuationToken;
    }

    public void setContinuationToken(String continuationToken) {
        this.continuationToken = continuationToken;
    }

    @Override
    public String getStartAfter() {
        return startAfter;
    }

    public void setStartAfter(String startAfter) {
        this.startAfter = startAfter;
    }

    @Override
    public Long getOffset() {
        return offset;
    }

    public void setOffset(Long offset) {
        this.offset = offset;
    }

    @Override
    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    @Override
    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    @Override
    public boolean isStandardResult() {
        // The standard result is used for every response type except JSON. For example, a request
        // that resolves to application/json gets false here.
        return !requireJsonResponse();
    }

    @Override
    public boolean isIncludeDeleted() {
        return includeDeleted;
    }

    public void setIncludeDeleted(boolean includeDeleted) {
        this.includeDeleted = includeDeleted;
    }

    @Override
    public boolean isRequesterPays() {
        return isRequesterPays;
    }

    public void setRequesterPays(boolean requesterPays) {
        isRequesterPays = requesterPays;
    }
}
