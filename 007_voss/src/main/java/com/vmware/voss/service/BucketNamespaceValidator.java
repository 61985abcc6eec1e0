/*
 * Rejects a bucket name that another storage tenant already holds on the current platform. It
 * builds the bucket path from the platform name held in ContextHolder and looks up stored bucket
 * info by that path. It then throws a conflict in the given error category when the stored owner
 * differs from the credential's platform tenant.
 */
package com.vmware.voss.service;

import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.data.model.BucketInfo;
import com.vmware.voss.data.repository.BucketInfoRepository;
import com.vmware.voss.error.ConflictException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.model.internal.StorageUserCredential;
import com.vmware.voss.util.StorageClientHelper;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BucketNamespaceValidator {

    @Autowired
    private BucketInfoRepository bucketInfoRepository;

    public void validateBucketNameCrossNamespaces(String bucket, StorageUserCredential credential, ErrorCategory errorCategory){
        // a bucket with this path owned by another storage tenant is a conflict
        String path = StorageClientHelper.getBucketPath(ContextHolder.getPlatformName(), bucket);
        final BucketInfo bucketInfo =  getBucketInfoByPath(path);
        // If no bucket is stored for the path, there is no conflict. StringUtils.equals treats two
        // nulls as equal, so a null owner matched against a null platform tenant passes.
        if (bucketInfo != null && !StringUtils.equals(bucketInfo.getStorageTenantId(),credential.getPlatformTenantId()))
            throw new ConflictException(errorCategory);

    }


    /**
     * Turns an empty lookup into null for the check above.
     */
    private BucketInfo getBucketInfoByPath(String path) {
        return bucketInfoRepository.findByPath(path).orElse(null);
    }
}
