package com.vmware.voss.helper;

import com.vmware.voss.constant.ReservedPrefix;
import com.vmware.voss.util.Crypto;

public class VAppHelper {

    private VAppHelper() {
    }

    /**
     * generate bucket name for vApp, including the region to avoid conflicts between regions
     *
     * @param username         username
     * @param storageTenantId  org id
     * @param region the region
     * @return bucket name
     */
    public static String getVAppBucketName(String username, String storageTenantId, String region) {
        // Same user, tenant and region always give the same name; a different region gives a
        // different name.
        return ReservedPrefix.VCD_VAPP.prefix + Crypto.md5(
                username + "@" + storageTenantId + "@" + region);
    }

}
