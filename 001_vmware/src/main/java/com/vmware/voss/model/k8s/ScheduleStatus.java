package com.vmware.voss.model.k8s;

/**
 * Schedule status as shown to API clients. The phase is the name of the Velero phase constant,
 * e.g. "ENABLED"; lastBackup is the ISO 8601 time of the last backup the schedule started.
 */
public class ScheduleStatus {
    String phase;
    String lastBackup;
    String[] validationErrors;

    public String getPhase() {
        return phase;
    }

    public void setPhase(String phase) {
        this.phase = phase;
    }

    public String getLastBackup() {
        return lastBackup;
    }

    public void setLastBackup(String lastBackup) {
        this.lastBackup = lastBackup;
    }

    public String[] getValidationErrors() {
        return validationErrors;
    }

    public void setValidationErrors(String[] validationErrors) {
        this.validationErrors = validationErrors;
    }
}
