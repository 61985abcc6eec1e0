package com.vmware.voss.k8s.data.model.velero.backup;

/**
 * DeleteBackupRequest spec.
 */
public class DeleteBackupRequestSpec {
    // BackupName is the unique name of the backup to delete.
    String backupName;

    public String getBackupName() {
        return backupName;
    }

    public void setBackupName(final String backupName) {
        this.backupName = backupName;
    }

    /**
     * Returns this for chaining; the name is stored without validation, so null or empty passes
     * through.
     */
    public DeleteBackupRequestSpec withBackupName(final String backupName) {
        this.backupName = backupName;
        return this;
    }
}
