/*
 * Keeps a sync task's progress counters in a string map: getMetadata creates it with totals and
 * synced counts, and computeNewMetadataAndProgress updates it once per finished tenant and says
 * whether progress is worth reporting. Both methods declare the same key names locally, so a key
 * changed in one must be changed in the other.
 */
package com.vmware.voss.converter;

import java.util.HashMap;
import java.util.Map;

public class TaskMetadataConverter {
    private TaskMetadataConverter() {
    }

    /**
     * Each count is stored as its decimal string.
     */
    public static Map<String, String> getMetadata(long totalTenants, long totalBuckets, long syncedBuckets,
            long syncedTenants, long syncedObjects) {
        final String BUCKETS_SYNC_TOTAL_NUMBER = "BUCKETS_SYNC_TOTAL_NUMBER";
        final String TENANTS_SYNC_TOTAL_NUMBER = "TENANTS_SYNC_TOTAL_NUMBER";
        final String BUCKETS_SYNCED_NUMBER = "BUCKETS_SYNCED_NUMBER";
        final String TENANTS_SYNCED_NUMBER = "TENANTS_SYNCED_NUMBER";
        final String OBJECTS_SYNCED_NUMBER = "OBJECTS_SYNCED_NUMBER";

        Map<String, String> metadata = new HashMap<>();
        metadata.put(BUCKETS_SYNC_TOTAL_NUMBER, String.valueOf(totalBuckets));
        metadata.put(TENANTS_SYNC_TOTAL_NUMBER, String.valueOf(totalTenants));
        metadata.put(BUCKETS_SYNCED_NUMBER, String.valueOf(syncedBuckets));
        metadata.put(TENANTS_SYNCED_NUMBER, String.valueOf(syncedTenants));
        metadata.put(OBJECTS_SYNCED_NUMBER, String.valueOf(syncedObjects));
        return metadata;
    }

    /**
     * Starts a task with all synced counts at zero.
     */
    public static Map<String, String> getMetadata(long totalTenants, long totalBuckets) {
        return getMetadata(totalTenants, totalBuckets, 0, 0, 0);
    }

    /**
     * The map must hold all five keys as numbers, or Long.parseLong throws NumberFormatException;
     * each call counts exactly one more synced tenant.
     */
    public static boolean computeNewMetadataAndProgress(Map<String, String> metadata, long currentBuckets,
            long currentObjects, long progress) {
        final String BUCKETS_SYNC_TOTAL_NUMBER = "BUCKETS_SYNC_TOTAL_NUMBER";
        final String TENANTS_SYNC_TOTAL_NUMBER = "TENANTS_SYNC_TOTAL_NUMBER";
        final String BUCKETS_SYNCED_NUMBER = "BUCKETS_SYNCED_NUMBER";
        final String TENANTS_SYNCED_NUMBER = "TENANTS_SYNCED_NUMBER";
        final String OBJECTS_SYNCED_NUMBER = "OBJECTS_SYNCED_NUMBER";
        long totalBuckets = Long.parseLong(metadata.get(BUCKETS_SYNC_TOTAL_NUMBER));
        long totalTenants = Long.parseLong(metadata.get(TENANTS_SYNC_TOTAL_NUMBER));
        long syncedBuckets = Long.parseLong(metadata.get(BUCKETS_SYNCED_NUMBER));
        long syncedTenants = Long.parseLong(metadata.get(TENANTS_SYNCED_NUMBER));
        long syncedObjects = Long.parseLong(metadata.get(OBJECTS_SYNCED_NUMBER));
        long newSyncedBuckets = syncedBuckets + currentBuckets;
        long newSyncedObjects = syncedObjects + currentObjects;
        long newSyncedTenants = syncedTenants + 1;
        metadata.put(BUCKETS_SYNCED_NUMBER, String.valueOf(newSyncedBuckets));
        metadata.put(OBJECTS_SYNCED_NUMBER, String.valueOf(newSyncedObjects));
        metadata.put(TENANTS_SYNCED_NUMBER, String.valueOf(newSyncedTenants));
        // With zero total buckets it always reports, which also avoids dividing by zero below.
        if (totalBuckets == 0) {
            return true;
        } else {
            // Example: 50 total, 10 synced, 5 current, progress 30 gives old min(20, 30) = 20 and
            // new 15*100/50 = 30; 30 < 40, so it reports only if this was the last tenant.
            long oldProgress = Math.min(syncedBuckets * 100 / totalBuckets, progress);
            long newProgress = (syncedBuckets + currentBuckets) * 100 / totalBuckets;
            return newProgress >= oldProgress + 20 || newSyncedTenants == totalTenants;
        }
    }
}
