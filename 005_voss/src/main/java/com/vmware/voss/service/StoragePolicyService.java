package com.vmware.voss.service;

import com.vmware.voss.model.Page;
import com.vmware.voss.model.StoragePolicy;
import com.vmware.voss.model.StoragePolicyCapabilities;
import com.vmware.voss.param.PageOptions;

import java.util.Set;

/**
 * Storage policy operations. withBuckets decides whether bucket details are attached to the
 * returned policies. create, update and patch all return a StoragePolicy.
 * getStoragePolicyCapabilities takes a Set of data center names, so duplicate names collapse
 * before the call. getRegionDefaultPolicy accepts a missing region and falls back to the current
 * context.
 */
public interface StoragePolicyService {

   /**
    * List storage policies for given region
    *
    * @param region    the name of region
    * @param withBuckets   whether to include buckets
    * @param pageOptions    options used for list storage policy request
    * @return list of storage policies
    */
   Page<StoragePolicy> listRegionStoragePolicies(String region, boolean withBuckets, PageOptions pageOptions);

   /**
    * List storage policies from all regions available
    *
    * @return list of storage policies
    */
   Page<StoragePolicy> listStoragePolicies(boolean withBuckets, PageOptions pageOptions);

   /**
    * Get storage policy info.
    *
    * @param policyId storage policy ID.
    * @return storage policy info.
    */
   StoragePolicy getStoragePolicy(String policyId, boolean withBuckets);

   /**
    * Create storage policy.
    *
    * @param policy storage policy.
    * @return storage policy ID.
    */
   StoragePolicy createStoragePolicy(StoragePolicy policy);

   /**
    * Update storage policy.
    *
    * @param policy storage policy.
    * @return storage policy ID.
    */
   StoragePolicy updateStoragePolicy(StoragePolicy policy);

   /**
    * Patch update storage policy.
    *
    * @param policy storage policy.
    * @return storage policy ID.
    */
   StoragePolicy patchStoragePolicy(StoragePolicy policy);

   /**
    * Delete storage policy.
    *
    * @param policyId storage policy ID
    */
   void deleteStoragePolicy(String policyId);

   /**
    * Get storage options and advanced polices information for given region and data centers.
    *
    * @param region region name that contains the specified data centers
    * @param dcNames a list of data centers
    * @return {@link StoragePolicyCapabilities}
    */
   StoragePolicyCapabilities getStoragePolicyCapabilities(String region, Set<String> dcNames);

   /**
    * Get default storage policy for target region
    * @param region (optional) name of region. Will use current context if not provided
    * @return storage policy
    */
   StoragePolicy getRegionDefaultPolicy(String region);
}
