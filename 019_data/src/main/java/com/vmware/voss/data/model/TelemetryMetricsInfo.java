/*
 * JPA entity keyed by tenant id (at most 128 characters) that holds a site id and four Long
 * counters: uploads and downloads for the day and overall. The counters are boxed, so a bare new
 * instance holds nulls rather than zeros. getDefaultTelemetryMetricsInfo returns an instance with
 * all four counters at zero, but tenantId and siteId stay null. The caller must set tenantId
 * before persisting, because it is the primary key.
 */
package com.vmware.voss.data.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "telemetry_metrics_info")
public class TelemetryMetricsInfo {

    @Id
    @Column(name = "tenant_id", length = 128)
    private String tenantId;
    @Column(name = "site_id")
    private String siteId;
    @Column(name = "uploads_day")
    private Long uploadsDay;
    @Column(name = "downloads_day")
    private Long downloadsDay;
    @Column(name = "uploads_all")
    private Long uploadsAll;
    @Column(name = "downloads_all")
    private Long downloadsAll;

    /**
     * Sets only the four counters to 0L, so arithmetic on them cannot hit a null. Identity fields
     * are left to the caller.
     */
    public static TelemetryMetricsInfo getDefaultTelemetryMetricsInfo() {
        TelemetryMetricsInfo t = new TelemetryMetricsInfo();
        t.setUploadsDay(0L);
        t.setDownloadsDay(0L);
        t.setUploadsAll(0L);
        t.setDownloadsAll(0L);
        return t;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public Long getUploadsDay() {
        return uploadsDay;
    }

    public void setUploadsDay(Long uploadsDay) {
        this.uploadsDay = uploadsDay;
    }

    public Long getDownloadsDay() {
        return downloadsDay;
    }

    public void setDownloadsDay(Long downloadsDay) {
        this.downloadsDay = downloadsDay;
    }

    public Long getUploadsAll() {
        return uploadsAll;
    }

    public void setUploadsAll(Long uploadsAll) {
        this.uploadsAll = uploadsAll;
    }

    public Long getDownloadsAll() {
        return downloadsAll;
    }

    public void setDownloadsAll(Long downloadsAll) {
        this.downloadsAll = downloadsAll;
    }
}
