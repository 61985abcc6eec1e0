package com.vmware.voss.model.k8s;

/**
 * Restore status as shown to API clients, also attached to a cluster and to the backups it was
 * restored from. The phase is the name of the Velero phase constant, e.g. "COMPLETED". The item
 * counts are boxed and stay null when Velero reports no progress; itemsBackedUp holds the number of
 * items restored so far.
 */
public class RestoreStatus {
    String phase;
    String[] validationErrors;
    int warnings;
    int errors;
    String startTimestamp;
    String completionTimestamp;
    String failureReason;
    Integer totalItems;
    Integer itemsBackedUp;

    public String getPhase() {
        return phase;
    }

    public void setPhase(String phase) {
        this.phase = phase;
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

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public Integer getTotalItems() {
        return totalItems;
    }

    public void setTotalItems(Integer totalItems) {
        this.totalItems = totalItems;
    }

    public Integer getItemsBackedUp() {
        return itemsBackedUp;
    }

    public void setItemsBackedUp(Integer itemsBackedUp) {
        this.itemsBackedUp = itemsBackedUp;
    }
}
