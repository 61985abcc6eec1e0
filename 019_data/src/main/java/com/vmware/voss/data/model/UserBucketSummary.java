/*
 * Per-user bucket usage summary, built from a raw query row in which a missing user is recorded as
 * "unknown".
 */
package com.vmware.voss.data.model;

public class UserBucketSummary extends BucketSummary {
    private static final String UNKNOWN = "unknown";

    private String user;

    public static UserBucketSummary fromRaw(Object[] r) {
        UserBucketSummary info = new UserBucketSummary();
        // Row layout is [user, objects, buckets, bytes]. A null user maps to UNKNOWN, but a null
        // count throws NullPointerException during parsing.
        info.setUser(r[0] == null ? UNKNOWN : r[0].toString());
        info.setObjects(Long.parseLong(r[1].toString()));
        info.setBuckets(Long.parseLong(r[2].toString()));
        info.setBytes(Long.parseLong(r[3].toString()));
        return info;
    }

    @Override
    public String getKey() {
        return user;
    }

    /**
     * Compares against the UNKNOWN literal, so a user really named "unknown" also matches. A null
     * user set through setUser throws NullPointerException here.
     */
    public boolean belongsToUnknownUser() {
        return getUser().equals(UNKNOWN);
    }

    public String getUser() {
        return getKey();
    }

    public void setUser(String user) {
        this.user = user;
    }
}
