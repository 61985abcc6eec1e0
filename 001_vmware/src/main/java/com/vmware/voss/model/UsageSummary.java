package com.vmware.voss.model;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Usage totals of a tenant and, per sort key, its top users ranked by that figure.
 */
public class UsageSummary {

    public enum UsageSortKey {
        BUCKET_COUNT,
        OBJECT_COUNT,
        USED_BYTES
    }

    private int limit;
    private long total;
    private long totalBuckets;
    private long totalObjects;
    private long totalUsedBytes;
    private Map<UsageSortKey, List<Aggr>> data = new EnumMap<>(UsageSortKey.class);

    public int getLimit() {
        return limit;
    }

    /**
     * The most entries each ranked list holds.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    public long getTotal() {
        return total;
    }

    /**
     * The number of users of the tenant.
     */
    public void setTotal(long total) {
        this.total = total;
    }

    public long getTotalBuckets() {
        return totalBuckets;
    }

    public void setTotalBuckets(long totalBuckets) {
        this.totalBuckets = totalBuckets;
    }

    public long getTotalObjects() {
        return totalObjects;
    }

    public void setTotalObjects(long totalObjects) {
        this.totalObjects = totalObjects;
    }

    public long getTotalUsedBytes() {
        return totalUsedBytes;
    }

    public void setTotalUsedBytes(long totalUsedBytes) {
        this.totalUsedBytes = totalUsedBytes;
    }

    /**
     * The live map of ranked lists; callers put entries into it.
     */
    public Map<UsageSortKey, List<Aggr>> getData() {
        return data;
    }

    /**
     * One ranked entry: who it is for and the figure ranked. The natural order is by value, largest
     * first, so a sorted list starts with the top user.
     */
    public static class Aggr implements Comparable<Aggr> {
        private static final Comparator<Aggr> ORDER =
                Comparator.comparing(Aggr::getValue, Comparator.nullsLast(Comparator.reverseOrder()));

        private String key;
        private Long value;

        public static Aggr newAggr(String key, Long value) {
            Aggr aggr = new Aggr();
            aggr.key = key;
            aggr.value = value;
            return aggr;
        }

        public String getKey() {
            return key;
        }

        public Long getValue() {
            return value;
        }

        @Override
        public int compareTo(Aggr other) {
            return ORDER.compare(this, other);
        }
    }
}
