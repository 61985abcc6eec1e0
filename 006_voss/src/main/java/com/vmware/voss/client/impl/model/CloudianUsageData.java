/*
 * Carries one usage record, with every measure kept as a String exactly as received, so callers
 * must parse counts, values and timestamps themselves. Identifying fields (bucket, group, user,
 * region, operation, uri, ip, policy id) sit beside paired measures: count, value, average and
 * max, each with a whitelist counterpart. All with* setters assign and return this for chaining.
 * Nothing is validated, converted or defaulted, so any unset field reads back as null.
 */
package com.vmware.voss.client.impl.model;

public final class CloudianUsageData {
    /**
     * Numeric measures are Strings, so an empty or non-numeric value is stored as is and only
     * fails when a caller parses it.
     */
    String averageValue;
    String bucket;
    String count;
    String groupId;
    String ip;
    String maxValue;
    String operation;
    String region;
    /**
     * The timestamp is not parsed here; its format is whatever the producer supplied.
     */
    String timestamp;
    String uri;
    String userId;
    String value;
    String policyId;
    /**
     * Each whitelist field mirrors an ordinary measure of the same name and is set and read
     * independently; nothing here keeps the two in step.
     */
    String whitelistAverageValue;
    String whitelistCount;
    String whitelistMaxValue;
    String whitelistValue;

    public String getPolicyId() {
        return policyId;
    }

    /**
     * Setters may be called in any order and any number of times; the last value written wins.
     */
    public CloudianUsageData withPolicyId(String policyId) {
        this.policyId = policyId;
        return this;
    }

    public String getAverageValue() {
        return averageValue;
    }

    public CloudianUsageData withAverageValue(String averageValue) {
        this.averageValue = averageValue;
        return this;
    }

    public String getBucket() {
        return bucket;
    }

    public CloudianUsageData withBucket(String bucket) {
        this.bucket = bucket;
        return this;
    }

    public String getCount() {
        return count;
    }

    public CloudianUsageData withCount(String count) {
        this.count = count;
        return this;
    }

    public String getGroupId() {
        return groupId;
    }

    public CloudianUsageData withGroupId(String groupId) {
        this.groupId = groupId;
        return this;
    }

    public String getIp() {
        return ip;
    }

    public CloudianUsageData withIp(String ip) {
        this.ip = ip;
        return this;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public CloudianUsageData withMaxValue(String maxValue) {
        this.maxValue = maxValue;
        return this;
    }

    public String getOperation() {
        return operation;
    }

    public CloudianUsageData withOperation(String operation) {
        this.operation = operation;
        return this;
    }

    public String getRegion() {
        return region;
    }

    public CloudianUsageData withRegion(String region) {
        this.region = region;
        return this;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public CloudianUsageData withTimestamp(String timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public String getUri() {
        return uri;
    }

    public CloudianUsageData withUri(String uri) {
        this.uri = uri;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public CloudianUsageData withUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getValue() {
        return value;
    }

    public CloudianUsageData withValue(String value) {
        this.value = value;
        return this;
    }

    public String getWhitelistAverageValue() {
        return whitelistAverageValue;
    }

    public CloudianUsageData withWhitelistAverageValue(String whitelistAverageValue) {
        this.whitelistAverageValue = whitelistAverageValue;
        return this;
    }

    public String getWhitelistCount() {
        return whitelistCount;
    }

    public CloudianUsageData withWhitelistCount(String whitelistCount) {
        this.whitelistCount = whitelistCount;
        return this;
    }

    public String getWhitelistMaxValue() {
        return whitelistMaxValue;
    }

    public CloudianUsageData withWhitelistMaxValue(String whitelistMaxValue) {
        this.whitelistMaxValue = whitelistMaxValue;
        return this;
    }

    public String getWhitelistValue() {
        return whitelistValue;
    }

    /**
     * Returning this lets a chain end with this setter and still hold the record.
     */
    public CloudianUsageData withWhitelistValue(String whitelistValue) {
        this.whitelistValue = whitelistValue;
        return this;
    }
}
