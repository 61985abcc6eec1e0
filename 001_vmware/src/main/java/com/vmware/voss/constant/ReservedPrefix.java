/*
 * Reserves the bucket-name prefix "vcd-vapp-" and tests whether a name starts with it.
 */
package com.vmware.voss.constant;

public enum ReservedPrefix {
    VCD_VAPP("vcd-vapp-");

    public final String prefix;

    ReservedPrefix(String prefix) {
        this.prefix = prefix;
    }

    public static boolean isReservedVApp(String bucketName) {
        // A null name gives false, and the match is case-sensitive, so "VCD-VAPP-x" is not
        // reserved.
        return bucketName != null && bucketName.startsWith(VCD_VAPP.prefix);
    }
}
