/*
 * Tenant-level bucket usage summary, built from a raw query row and keyed by tenant id.
 */
package com.vmware.voss.data.model;

public class TenantBucketSummary extends BucketSummary {
    private String tenantId;

    /**
     * Expects the row as [tenantId, objects, buckets, bytes]. String.valueOf turns a null tenant
     * id into the text "null", while a null count throws NullPointerException and non-integer text
     * throws NumberFormatException.
     */
    public static TenantBucketSummary fromRaw(Object[] r) {
        TenantBucketSummary info = new TenantBucketSummary();
        info.setTenantId(String.valueOf(r[0]));
        info.setObjects(Long.parseLong(r[1].toString()));
        info.setBuckets(Long.parseLong(r[2].toString()));
        info.setBytes(Long.parseLong(r[3].toString()));
        return info;
    }

    @Override
    public String getKey() {
        return getTenantId();
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }
}
