/*
 * Describes size and object-count limits as an overall quota plus a per-bucket quota, each
 * carrying a type, a size cap in kilobytes and an object count cap.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class Quotas {
    private static final int ONE_KB = 1024;
    private Quota overallQuota;
    private Quota bucketQuota;

    public Quota getOverallQuota() {
        return overallQuota;
    }

    public void setOverallQuota(Quota overallQuota) {
        this.overallQuota = overallQuota;
    }

    public Quota getBucketQuota() {
        return bucketQuota;
    }

    public void setBucketQuota(Quota bucketQuota) {
        this.bucketQuota = bucketQuota;
    }

    public static class Quota {
        public enum QuotaType {
            TENANT("user"),

            USER("invalid"),

            BUCKET("bucket");

            String value;

            QuotaType(String value) {
                this.value = value;
            }

            public String value() {
                return value;
            }
        }

        private QuotaType type;
        /**
         * Size limit in kilobytes; getCapacityBytes converts the overall quota's value to bytes.
         */
        private long maxSizeKB;
        private long maxObjectCount;

        public QuotaType getType() {
            return type;
        }

        public void setType(QuotaType type) {
            this.type = type;
        }

        public long getMaxSizeKB() {
            return maxSizeKB;
        }

        public void setMaxSizeKB(long maxSizeKB) {
            this.maxSizeKB = maxSizeKB;
        }

        public long getMaxObjectCount() {
            return maxObjectCount;
        }

        public void setMaxObjectCount(long maxObjectCount) {
            this.maxObjectCount = maxObjectCount;
        }
    }

    /**
     * quotaType must be non-null, because equals is called on it. Each of the three branches sets
     * the same constant it matched, so the result's type always equals the argument.
     */
    public static Quota create(Quota.QuotaType quotaType, long maxSizeKB, long maxObjectCount) {
        Quota quota = new Quota();
        if (quotaType.equals(Quota.QuotaType.TENANT)) {
            quota.setType(Quota.QuotaType.TENANT);
        } else if (quotaType.equals(Quota.QuotaType.BUCKET)) {
            quota.setType(Quota.QuotaType.BUCKET);
        } else if (quotaType.equals(Quota.QuotaType.USER)) {
            quota.setType(Quota.QuotaType.USER);
        }
        quota.setMaxObjectCount(maxObjectCount);
        quota.setMaxSizeKB(maxSizeKB);
        return quota;
    }

    /**
     * JsonIgnore keeps this derived value out of the JSON form.
     */
    @JsonIgnore
    public long getCapacityBytes() {
        // Returns -1 when no overall quota is set. Otherwise it multiplies kilobytes by 1024, so a
        // maxSizeKB of 2048 gives 2097152 bytes.
        return overallQuota == null ? -1 : (overallQuota.getMaxSizeKB() * ONE_KB);
    }
}
