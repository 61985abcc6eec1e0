/*
 * Holds aggregate object, bucket and byte totals, each starting at 0; every concrete subclass
 * supplies getKey to name the group these totals belong to.
 */
package com.vmware.voss.data.model;

public abstract class BucketSummary {
    private long objects;
    private long buckets;
    private long bytes;

    public abstract String getKey();

    public long getObjects() {
        return objects;
    }

    public void setObjects(long objects) {
        this.objects = objects;
    }

    public long getBuckets() {
        return buckets;
    }

    public void setBuckets(long buckets) {
        this.buckets = buckets;
    }

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }
}
