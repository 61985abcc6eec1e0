/*
 * Lets a component be handed the storage user credential it should act with.
 */
package com.vmware.voss.handler.impl.action;

import com.vmware.voss.model.internal.StorageUserCredential;

public interface StorageCredentialAware {

    void setStorageUserCredential(StorageUserCredential credential);

}
