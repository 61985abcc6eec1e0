/*
 * Bucket kinds; isReservedType is true for every non-null type except NORMAL and LOGGING.
 */
package com.vmware.voss.data.model;

public enum BucketType {
    NORMAL, CATALOG, VAPP, LOGGING, K8S_BACKUP;

    public static boolean isReservedType(BucketType type) {
        return type != null && type != BucketType.NORMAL && type != BucketType.LOGGING;
    }
}
