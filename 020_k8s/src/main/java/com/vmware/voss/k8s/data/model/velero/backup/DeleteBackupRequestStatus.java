package com.vmware.voss.k8s.data.model.velero.backup;

import java.util.List;

/**
 * DeleteBackupRequest status: the phase and the errors met while deleting the backup.
 */
public class DeleteBackupRequestStatus {
    DeleteBackupRequestPhase phase;
    List<String> errors;

    public DeleteBackupRequestPhase getPhase() {
        return phase;
    }

    public void setPhase(final DeleteBackupRequestPhase phase) {
        this.phase = phase;
    }

    public List<String> getErrors() {
        return errors;
    }

    public void setErrors(final List<String> errors) {
        this.errors = errors;
    }
}
