/*
 * Gives entities such as BucketInfo and ObjectInfo one common accessor for their path.
 */
package com.vmware.voss.data.model;

public interface PathAware {
    String getPath();
}
