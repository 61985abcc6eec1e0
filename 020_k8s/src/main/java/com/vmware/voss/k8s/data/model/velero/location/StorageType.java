/*
 * Wraps a single ObjectStorageLocation behind a getter and setter, with no other state.
 */
package com.vmware.voss.k8s.data.model.velero.location;

public class StorageType {

    ObjectStorageLocation objectStorage;

    public ObjectStorageLocation getObjectStorage() {
        return objectStorage;
    }

    public void setObjectStorage(ObjectStorageLocation objectStorage) {
        this.objectStorage = objectStorage;
    }
}
