package com.vmware.voss.k8s.data.model.velero.backup;

/**
 * Backup status.
 */
public class BackupStatus {
    /**
     * Backup version.
     */
    private int version;

    /**
     * FormatVersion is the backup format version, including major, minor, and
     * patch version.
     */
    private String formatVersion;

    /**
     * Expiration is when this Backup is eligible for garbage-collection.
     * Optional.
     */
    private String expiration;

    /**
     * Phase is the current state of the Backup.
     *
     * Optional.
     */
    private BackupPhase phase;

    /**
     * ValidationErrors is a slice of all validation errors (if applicable).
     * Optional.
     */
    private String[] validationErrors;

    /**
     * StartTimestamp records the time a backup was started.
     * Separate from CreationTimestamp, since that value changes
     * on restores.
     * Optional.
     */
    private String startTimestamp;

    /**
     * CompletionTimestamp records the time a backup was completed.
     * Completion time is recorded even on failed backups.
     * Completion time is recorded before uploading the backup object.
     * The server's time is used for CompletionTimestamps.
     * Optional.
     */
    private String completionTimestamp;

    /**
     * VolumeSnapshotsAttempted is the total number of attempted
     * volume snapshots for this backup.
     * Optional.
     */
    private int volumeSnapshotsAttempted;

    /**
     * VolumeSnapshotsCompleted is the total number of successfully
     * completed volume snapshots for this backup.
     * Optional.
     */
    private int volumeSnapshotsCompleted;

    /**
     * Warnings is a count of all warning messages that were generated during
     * execution of the backup. The actual warnings are in the backup's log file in
     * object storage.
     *
     * Optional.
     */
    private int warnings;

    /**
     * Errors is a count of all error messages that were generated during
     * execution of the backup. The actual errors are in the backup's log file in
     * object storage. Optional.
     */
    private int errors;

    private BackupProgress progress;

    /**
     * Reads 0 when absent.
     */
    public int getVersion() {
        return version;
    }

    public void setVersion(final int version) {
        this.version = version;
    }

    public String getFormatVersion() {
        return formatVersion;
    }

    public void setFormatVersion(final String formatVersion) {
        this.formatVersion = formatVersion;
    }

    public String getExpiration() {
        return expiration;
    }

    public void setExpiration(final String expiration) {
        this.expiration = expiration;
    }

    /**
     * Null when no phase has been reported; with Gson, a phase string not listed in BackupPhase
     * also yields null.
     */
    public BackupPhase getPhase() {
        return phase;
    }

    public void setPhase(final BackupPhase phase) {
        this.phase = phase;
    }

    /**
     * May be null as well as empty, so check both before iterating.
     */
    public String[] getValidationErrors() {
        return validationErrors;
    }

    public void setValidationErrors(final String[] validationErrors) {
        this.validationErrors = validationErrors;
    }

    /**
     * Timestamps and expiration are kept as raw strings; nothing here parses them, so ordering or
     * age checks must parse first.
     */
    public String getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(final String startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public String getCompletionTimestamp() {
        return completionTimestamp;
    }

    public void setCompletionTimestamp(final String completionTimestamp) {
        this.completionTimestamp = completionTimestamp;
    }

    /**
     * These primitive counters read 0 both when reported as zero and when absent, so a missing
     * count cannot be told apart from none.
     */
    public int getVolumeSnapshotsAttempted() {
        return volumeSnapshotsAttempted;
    }

    public void setVolumeSnapshotsAttempted(final int volumeSnapshotsAttempted) {
        this.volumeSnapshotsAttempted = volumeSnapshotsAttempted;
    }

    /**
     * Compare with the attempted count: 4 attempted and 3 completed leaves 1 snapshot that did not
     * complete.
     */
    public int getVolumeSnapshotsCompleted() {
        return volumeSnapshotsCompleted;
    }

    public void setVolumeSnapshotsCompleted(final int volumeSnapshotsCompleted) {
        this.volumeSnapshotsCompleted = volumeSnapshotsCompleted;
    }

    public int getWarnings() {
        return warnings;
    }

    public void setWarnings(final int warnings) {
        this.warnings = warnings;
    }

    public int getErrors() {
        return errors;
    }

    public void setErrors(final int errors) {
        this.errors = errors;
    }

    /**
     * Null until progress is reported; its Integer counts can also be null, unlike the int
     * counters here.
     */
    public BackupProgress getProgress() {
        return progress;
    }

    public void setProgress(final BackupProgress progress) {
        this.progress = progress;
    }
}
