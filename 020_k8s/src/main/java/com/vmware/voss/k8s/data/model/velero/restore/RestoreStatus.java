package com.vmware.voss.k8s.data.model.velero.restore;

/**
 * Status of a Velero Restore. Timestamps are kept as the ISO 8601 strings Velero reports. The
 * counters read 0 when absent; progress stays null until Velero reports it.
 */
public class RestoreStatus {
    //Phase is the current state of the Restore.
    RestorePhase phase;

    //ValidationErrors is a slice of all validation errors (if applicable).
    String[] validationErrors;

    //Warnings is a count of all warning messages that were generated during execution of the restore.
    int warnings;

    //Errors is a count of all error messages that were generated during execution of the restore.
    int errors;

    //FailureReason is an error that caused the entire restore to fail.
    String failureReason;

    //StartTimestamp records the time the restore operation was started.
    String startTimestamp;

    //CompletionTimestamp records the time the restore operation was completed.
    String completionTimestamp;

    //Progress contains information about the restore's execution progress.
    RestoreProgress progress;

    public RestorePhase getPhase() {
        return phase;
    }

    public void setPhase(RestorePhase phase) {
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

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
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

    public RestoreProgress getProgress() {
        return progress;
    }

    public void setProgress(RestoreProgress progress) {
        this.progress = progress;
    }
}
