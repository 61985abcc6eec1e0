package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Storage usage of the provider, a tenant or a user. Counts left null are not reported and are
 * left out of the JSON; fromZero gives a usage with every count at zero.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CommonUsage {

    private UsageScope scope;
    private Long bucketCount;
    private Long objectCount;
    private Long usedBytes;
    private Long totalBytes;
    private Long availableBytes;

    public CommonUsage() {
    }

    /**
     * Only the scope is set; every count stays null.
     */
    public CommonUsage(UsageScope scope) {
        this.scope = scope;
    }

    /**
     * A usage with bucket, object and byte figures, including total and available bytes, all at 0.
     */
    public static CommonUsage fromZero(UsageScope scope) {
        CommonUsage usage = new CommonUsage(scope);
        usage.setBucketCount(0L);
        usage.setObjectCount(0L);
        usage.setUsedBytes(0L);
        usage.setTotalBytes(0L);
        usage.setAvailableBytes(0L);
        return usage;
    }

    /**
     * Builds a usage from one row of the bucket_info summary queries, whose columns are object
     * sum, bucket count and byte sum, in that order. With leadingKey set, the row starts with one
     * more column (such as the owner) that is skipped. A null column, as the sums give for no
     * buckets, counts as 0.
     */
    public static CommonUsage fromRaw(UsageScope scope, Object[] raw, boolean leadingKey) {
        int offset = leadingKey ? 1 : 0;
        CommonUsage usage = new CommonUsage(scope);
        usage.setObjectCount(toLong(raw[offset]));
        usage.setBucketCount(toLong(raw[offset + 1]));
        usage.setUsedBytes(toLong(raw[offset + 2]));
        return usage;
    }

    private static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return Long.parseLong(value.toString());
    }

    public UsageScope getScope() {
        return scope;
    }

    public void setScope(UsageScope scope) {
        this.scope = scope;
    }

    public Long getBucketCount() {
        return bucketCount;
    }

    public void setBucketCount(Long bucketCount) {
        this.bucketCount = bucketCount;
    }

    public Long getObjectCount() {
        return objectCount;
    }

    public void setObjectCount(Long objectCount) {
        this.objectCount = objectCount;
    }

    public Long getUsedBytes() {
        return usedBytes;
    }

    public void setUsedBytes(Long usedBytes) {
        this.usedBytes = usedBytes;
    }

    public Long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(Long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public Long getAvailableBytes() {
        return availableBytes;
    }

    public void setAvailableBytes(Long availableBytes) {
        this.availableBytes = availableBytes;
    }
}
