/*
 * Lists the two directions a folder-related value can move, INCREMENT or DECREMENT.
 */
package com.vmware.voss.model.s3;

public enum FolderOperation {
    INCREMENT,
    DECREMENT
}
