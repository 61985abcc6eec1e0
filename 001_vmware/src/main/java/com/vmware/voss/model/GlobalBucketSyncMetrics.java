package com.vmware.voss.model;

/**
 * Counts of one tenant's last global bucket sync: buckets and objects added to or removed from the
 * stored records.
 */
public class GlobalBucketSyncMetrics {

    private int addedBuckets;
    private int removedBuckets;
    private int addedObjects;
    private int removedObjects;

    public GlobalBucketSyncMetrics() {
    }

    /**
     * Metrics with every count at 0, for a tenant with no recorded metrics.
     */
    public static GlobalBucketSyncMetrics fromZero() {
        return new GlobalBucketSyncMetrics();
    }

    public int getAddedBuckets() {
        return addedBuckets;
    }

    public void setAddedBuckets(int addedBuckets) {
        this.addedBuckets = addedBuckets;
    }

    public int getRemovedBuckets() {
        return removedBuckets;
    }

    public void setRemovedBuckets(int removedBuckets) {
        this.removedBuckets = removedBuckets;
    }

    public int getAddedObjects() {
        return addedObjects;
    }

    public void setAddedObjects(int addedObjects) {
        this.addedObjects = addedObjects;
    }

    public int getRemovedObjects() {
        return removedObjects;
    }

    public void setRemovedObjects(int removedObjects) {
        this.removedObjects = removedObjects;
    }
}
