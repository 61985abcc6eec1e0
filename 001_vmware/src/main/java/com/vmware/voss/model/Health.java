package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;

/**
 * Result of a platform health check: the overall status, the service or endpoint that caused an
 * abnormal status, and when the check ran.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Health {

    public enum HealthStatus {
        NORMAL,
        WARNING,
        ERROR,
        UNKNOWN
    }

    private HealthStatus overallStatus;
    private String affectedService;
    private Date lastUpdate;

    public HealthStatus getOverallStatus() {
        return overallStatus;
    }

    public void setOverallStatus(HealthStatus overallStatus) {
        this.overallStatus = overallStatus;
    }

    /**
     * @param affectedService the service or endpoint whose failure gave this status
     */
    public void setOverallStatus(HealthStatus overallStatus, String affectedService) {
        this.overallStatus = overallStatus;
        this.affectedService = affectedService;
    }

    public String getAffectedService() {
        return affectedService;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}
