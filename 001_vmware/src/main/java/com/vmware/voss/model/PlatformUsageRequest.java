/*
 * Query parameters for a usage lookup: bucket, tenant, operation, time range, granularity, region,
 * and paging cursors. All are strings except pageSize. Values are set through chained with*
 * methods that return this. Every field starts null, and nothing here validates or parses them.
 */
package com.vmware.voss.model;

public class PlatformUsageRequest {

    /**
     * Package-private fields can be set directly by other classes in this package, bypassing the
     * with* methods.
     */
    String bucket;
    String tenantId;
    String operation;
    /**
     * Start and end times are raw strings, and their format is not checked here.
     */
    String startTime;
    String endTime;
    String granularity;
    String region;
    /**
     * The region offset and timestamp marker are opaque cursor strings carried as given.
     */
    String regionOffset;
    String timestampMarker;
    /**
     * Boxed Integer, so an absent page size stays null rather than 0, letting readers tell "unset"
     * from zero.
     */
    Integer pageSize;

    public String getBucket() {
        return bucket;
    }

    public PlatformUsageRequest withBucket(String bucket) {
        this.bucket = bucket;
        return this;
    }

    public String getTenantId() {
        return tenantId;
    }

    public PlatformUsageRequest withTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public String getOperation() {
        return operation;
    }

    public PlatformUsageRequest withOperation(String operation) {
        this.operation = operation;
        return this;
    }

    public String getStartTime() {
        return startTime;
    }

    public PlatformUsageRequest withStartTime(String startTime) {
        this.startTime = startTime;
        return this;
    }

    public String getEndTime() {
        return endTime;
    }

    public PlatformUsageRequest withEndTime(String endTime) {
        this.endTime = endTime;
        return this;
    }

    public String getGranularity() {
        return granularity;
    }

    public PlatformUsageRequest withGranularity(String granularity) {
        this.granularity = granularity;
        return this;
    }

    public String getRegion() {
        return region;
    }

    public PlatformUsageRequest withRegion(String region) {
        this.region = region;
        return this;
    }

    public String getRegionOffset() {
        return regionOffset;
    }

    public PlatformUsageRequest withRegionOffset(String regionOffset) {
        this.regionOffset = regionOffset;
        return this;
    }

    public String getTimestampMarker() {
        return timestampMarker;
    }

    public PlatformUsageRequest withTimestampMarker(String timestampMarker) {
        this.timestampMarker = timestampMarker;
        return this;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    /**
     * Accepts null, which clears a previously set page size.
     */
    public PlatformUsageRequest withPageSize(Integer pageSize) {
        this.pageSize = pageSize;
        return this;
    }
}
