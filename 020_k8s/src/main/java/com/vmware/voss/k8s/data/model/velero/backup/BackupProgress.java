package com.vmware.voss.k8s.data.model.velero.backup;

/**
 * BackupProgress stores information about the progress of a Backup's execution.
 */
public class BackupProgress {
    /**
     * Number of total items which need to be backed up.
     */
    private Integer totalItems;

    /**
     * The number of items which have been backed up so far.
     */
    private Integer itemsBackedUp;

    /**
     * These boxed Integers stay null when absent, unlike the int counters in BackupStatus, so
     * check for null before unboxing. Example: 3 of 10 items backed up.
     */
    public Integer getTotalItems() {
        return totalItems;
    }

    public void setTotalItems(final Integer totalItems) {
        this.totalItems = totalItems;
    }

    public Integer getItemsBackedUp() {
        return itemsBackedUp;
    }

    public void setItemsBackedUp(final Integer itemsBackedUp) {
        this.itemsBackedUp = itemsBackedUp;
    }
}
