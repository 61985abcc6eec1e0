/*
 * Plain data holder for a backup's status, with one getter and setter per field. Unlike
 * BackupSpec, it has no JsonInclude rule of its own.
 */
package com.vmware.voss.model.k8s;

/**
 * Backup status as shown to API clients. The phase is the name of the Velero phase constant, e.g.
 * "COMPLETED"; timestamps are kept as the ISO 8601 strings Velero reports. The item counters stay
 * 0 while Velero reports no progress.
 */
public class BackupStatus {
    String phase;
    /**
     * Timestamps are held as strings and are not parsed here, so any comparison or ordering is
     * left to the caller.
     */
    String expiration;
    String startTimestamp;
    String completionTimestamp;
    /**
     * Stored and returned as the same array, not a copy.
     */
    String[] validationErrors;
    /**
     * Primitive ints default to 0, so a count that was never set reads 0 and cannot be told apart
     * from a real zero.
     */
    int warnings;
    int errors;
    int totalItems;
    int itemsBackedUp;

    public String getPhase() {
        return phase;
    }

    public void setPhase(String phase) {
        this.phase = phase;
    }

    public String getExpiration() {
        return expiration;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public String getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(String startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public String getCompletionTimestamp() {
        return completionTimestamp;
    }

    public void setCompletionTimestamp(String completionTimestamp) {
        this.completionTimestamp = completionTimestamp;
    }

    public String[] getValidationErrors() {
        return validationErrors;
    }

    public void setValidationErrors(String[] validationErrors) {
        this.validationErrors = validationErrors;
    }

    public int getWarnings() {
        return warnings;
    }

    public void setWarnings(int warnings) {
        this.warnings = warnings;
    }

    public int getErrors() {
        return errors;
    }

    public void setErrors(int errors) {
        this.errors = errors;
    }

    public int getTotalItems() {
        return totalItems;
    }

    public void setTotalItems(int totalItems) {
        this.totalItems = totalItems;
    }

    public int getItemsBackedUp() {
        return itemsBackedUp;
    }

    public void setItemsBackedUp(int itemsBackedUp) {
        this.itemsBackedUp = itemsBackedUp;
    }
}
