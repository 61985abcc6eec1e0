/*
 * Tracks a restore's progress as the total number of items and how many have been restored. Both
 * counts are boxed Integers and stay null until they are set.
 */
package com.vmware.voss.k8s.data.model.velero.restore;

public class RestoreProgress {
    private Integer totalItems;
    private Integer itemsRestored;

    public Integer getTotalItems() {
        return totalItems;
    }

    public void setTotalItems(Integer totalItems) {
        this.totalItems = totalItems;
    }

    public Integer getItemsRestored() {
        return itemsRestored;
    }

    public void setItemsRestored(Integer itemsRestored) {
        this.itemsRestored = itemsRestored;
    }
}
