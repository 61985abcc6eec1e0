/*
 * Wraps a single ExecHook; these objects fill the pre and post hook arrays of
 * BackupResourceHookSpec.
 */
package com.vmware.voss.k8s.data.model.velero.backup;

/**
 * Backup resource hook.
 */
public class BackupResourceHook {
    private ExecHook exec;

    public ExecHook getExec() {
        return exec;
    }

    public void setExec(final ExecHook exec) {
        this.exec = exec;
    }
}
