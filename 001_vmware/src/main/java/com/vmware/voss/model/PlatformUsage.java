/*
 * Holds a page of PlatformUsageData items along with paging state: a truncation flag, the current
 * and next timestamp markers, and the current and next region offsets, all as strings. Fields are
 * package-private and set through with* methods that return this for chaining. Null markers are
 * omitted from JSON, while the primitive truncation flag is always written.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

@DataType("platformUsage")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PlatformUsage {

    String granularity;
    /**
     * Exposed to Jackson as truncated through the isTruncated() getter.
     */
    boolean isTruncated;
    /**
     * Markers and offsets are opaque strings here; nothing parses or compares them.
     */
    String timestampMarker;
    String nextTimestampMarker;
    String regionOffset;  
    String nextRegionOffset;
    /**
     * Starts empty so getItems returns a list even when no records were added. withItems(null)
     * would make it null.
     */
    List<PlatformUsageData> items = new ArrayList<>();

    public String getGranularity() {
        return granularity;
    }

    public PlatformUsage withGranularity(String granularity) {
        this.granularity = granularity;
        return this;
    }

    public boolean isTruncated() {
        return isTruncated;
    }

    public PlatformUsage withTruncated(boolean truncated) {
        isTruncated = truncated;
        return this;
    }

    public String getTimestampMarker() {
        return timestampMarker;
    }

    public PlatformUsage withTimestampMarker(String timestampMarker) {
        this.timestampMarker = timestampMarker;
        return this;
    }

    public String getNextTimestampMarker() {
        return nextTimestampMarker;
    }

    public PlatformUsage withNextTimestampMarker(String nextTimestampMarker) {
        this.nextTimestampMarker = nextTimestampMarker;
        return this;
    }

    public List<PlatformUsageData> getItems() {
        return items;
    }

    /**
     * Stores the caller's list by reference, without copying.
     */
    public PlatformUsage withItems(List<PlatformUsageData> items) {
        this.items = items;
        return this;
    }

    public String getRegionOffset() {
        return regionOffset;
    }

    public PlatformUsage withRegionOffset(String regionOffset) {
        this.regionOffset = regionOffset;
        return this;
    }

    public String getNextRegionOffset() {
        return nextRegionOffset;
    }

    public PlatformUsage withNextRegionOffset(String nextRegionOffset) {
        this.nextRegionOffset = nextRegionOffset;
        return this;
    }
}
