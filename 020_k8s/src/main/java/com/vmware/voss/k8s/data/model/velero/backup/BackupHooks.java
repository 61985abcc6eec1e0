package com.vmware.voss.k8s.data.model.velero.backup;

/**
 * Backup hooks.
 */
public class BackupHooks {
    /**
     * Resources are a list of backup hooks for different resources.
     */
    private BackupResourceHookSpec[] resources;

    /**
     * Returns the stored array itself, not a copy, so changes made through it alter this object.
     */
    public BackupResourceHookSpec[] getResources() {
        return resources;
    }

    public void setResources(final BackupResourceHookSpec[] resources) {
        this.resources = resources;
    }
}
