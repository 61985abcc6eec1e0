/*
 * Supplies the storage policy service for the platforms named in its ConditionalOnPlatform
 * annotation. Every operation throws NotImplementedException without reading its arguments:
 * listing and reading policies, create, update, patch and delete, capability lookup and the region
 * default. Callers on these platforms therefore get that exception for any storage policy request,
 * and they must handle it instead of expecting an empty page or a null.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.error.NotImplementedException;
import com.vmware.voss.model.Page;
import com.vmware.voss.model.StoragePolicy;
import com.vmware.voss.model.StoragePolicyCapabilities;
import com.vmware.voss.param.PageOptions;
import com.vmware.voss.service.StoragePolicyService;

import java.util.Set;

import org.springframework.stereotype.Component;

@Component
@ConditionalOnPlatform(platforms = {PlatformType.AMAZON, PlatformType.ECS, PlatformType.OSIS}, type = StoragePolicyService.class)
public class DefaultStoragePolicyService implements StoragePolicyService {

    // Neither the region, the bucket flag nor the page options are read, so even a valid request
    // yields no page.
    @Override
    public Page<StoragePolicy> listRegionStoragePolicies(String region, boolean withBuckets, PageOptions pageOptions) {
        throw new NotImplementedException();
    }

    @Override
    public Page<StoragePolicy> listStoragePolicies(boolean withBuckets, PageOptions pageOptions) {
        throw new NotImplementedException();
    }

    @Override
    public StoragePolicy getStoragePolicy(String policyId, boolean withBuckets) {
        throw new NotImplementedException();
    }

    @Override
    public StoragePolicy createStoragePolicy(StoragePolicy storagePolicy) {
        throw new NotImplementedException();
    }

    @Override
    public StoragePolicy updateStoragePolicy(StoragePolicy storagePolicy) {
        throw new NotImplementedException();
    }

    @Override
    public StoragePolicy patchStoragePolicy(StoragePolicy storagePolicy) {
        throw new NotImplementedException();
    }

    @Override
    public void deleteStoragePolicy(String policyId) {
        throw new NotImplementedException();
    }

    // No capability data is produced for any region or data-center set, empty sets included.
    @Override
    public StoragePolicyCapabilities getStoragePolicyCapabilities(String region, Set<String> dcNames) {
        throw new NotImplementedException();
    }

    // A null or empty region fails the same way as a named one.
    @Override
    public StoragePolicy getRegionDefaultPolicy(String region) {
        throw new NotImplementedException();
    }
}
