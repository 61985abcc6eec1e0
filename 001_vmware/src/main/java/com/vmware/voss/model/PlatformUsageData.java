/*
 * One usage record: an operation with its unit, value, count, average and maximum, plus tenant,
 * storage tenant, region, timestamp, uri, ip and policy id. Every measure is kept as a string, so
 * parsing and arithmetic fall to the code that reads it. Each measure has a separate whitelist
 * counterpart. Values are set through with* methods that return this; null fields are omitted from
 * JSON.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;

@DataType("platformUsageData")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PlatformUsageData {
    /**
     * Package-private fields can also be written directly by other classes in this package,
     * bypassing the with* methods.
     */
    String operation;
    String unit;
    String value;
    String count;
    String averageValue;
    String maxValue;
    String tenantId;
    String storageTenantId;
    /**
     * Primitive, so it is always serialized, under the name shared taken from the isShared()
     * getter.
     */
    boolean isShared;
    String region;
    /**
     * Written as a string with a literal Z to millisecond precision, in the mapper's time zone,
     * which is UTC by Jackson's default.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    Date timestamp;
    String uri;
    String ip;
    String policyId;

    /**
     * Whitelist figures are independent strings. Nothing here derives them from, or checks them
     * against, the regular figures.
     */
    String whitelistAverageValue;
    String whitelistCount;
    String whitelistMaxValue;
    String whitelistValue;
    @JsonIgnore
    String rawTimestamp;

    public String getPolicyId() {
        return policyId;
    }

    public PlatformUsageData withPolicyId(String policyId) {
        this.policyId = policyId;
        return this;
    }

    public String getOperation() {
        return operation;
    }

    public PlatformUsageData withOperation(String operation) {
        this.operation = operation;
        return this;
    }

    public String getUnit() {
        return unit;
    }

    public PlatformUsageData withUnit(String unit) {
        this.unit = unit;
        return this;
    }

    public String getValue() {
        return value;
    }

    public PlatformUsageData withValue(String value) {
        this.value = value;
        return this;
    }

    public String getCount() {
        return count;
    }

    public PlatformUsageData withCount(String count) {
        this.count = count;
        return this;
    }

    public String getAverageValue() {
        return averageValue;
    }

    public PlatformUsageData withAverageValue(String averageValue) {
        this.averageValue = averageValue;
        return this;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public PlatformUsageData withMaxValue(String maxValue) {
        this.maxValue = maxValue;
        return this;
    }

    public String getTenantId() {
        return tenantId;
    }

    public PlatformUsageData withTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public String getRegion() {
        return region;
    }

    public PlatformUsageData withRegion(String region) {
        this.region = region;
        return this;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public PlatformUsageData withTimestamp(Date timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public String getWhitelistAverageValue() {
        return whitelistAverageValue;
    }

    public PlatformUsageData withWhitelistAverageValue(String whitelistAverageValue) {
        this.whitelistAverageValue = whitelistAverageValue;
        return this;
    }

    public String getWhitelistCount() {
        return whitelistCount;
    }

    public PlatformUsageData withWhitelistCount(String whitelistCount) {
        this.whitelistCount = whitelistCount;
        return this;
    }

    public String getWhitelistMaxValue() {
        return whitelistMaxValue;
    }

    public PlatformUsageData withWhitelistMaxValue(String whitelistMaxValue) {
        this.whitelistMaxValue = whitelistMaxValue;
        return this;
    }

    public String getWhitelistValue() {
        return whitelistValue;
    }

    public PlatformUsageData withWhitelistValue(String whitelistValue) {
        this.whitelistValue = whitelistValue;
        return this;
    }

    public String getRawTimestamp() {
        return rawTimestamp;
    }

    public PlatformUsageData withRawTimestamp(String rawTimestamp) {
        this.rawTimestamp = rawTimestamp;
        return this;
    }

    public String getStorageTenantId() {
        return storageTenantId;
    }

    public PlatformUsageData withStorageTenantId(String storageTenantId) {
        this.storageTenantId = storageTenantId;
        return this;
    }

    public boolean isShared() {
        return isShared;
    }

    public PlatformUsageData withShared(boolean shared) {
        // Assigns the isShared field, which is exposed as shared.
        isShared = shared;
        return this;
    }

    public String getUri() {
        return uri;
    }

    public PlatformUsageData withUri(String uri) {
        this.uri = uri;
        return this;
    }

    public String getIp() {
        return ip;
    }

    public PlatformUsageData withIp(String ip) {
        this.ip = ip;
        return this;
    }
}
