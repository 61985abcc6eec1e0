/*
 * Declares the operations one region uses to reach another region's internal API: reading tenants,
 * clusters and region info, exchanging and syncing region endpoints and user keys, managing region
 * and tenant storage policies and auto-onboard settings, and updating storage user mappings. Each
 * method is one remote call, and the implementation retries each once with a new session token
 * after an unauthorized response.
 */
package com.vmware.voss.client;

import com.vmware.voss.model.AutoOnboardConfig;
import com.vmware.voss.model.RegionEndpoint;
import com.vmware.voss.model.RegionInfo;
import com.vmware.voss.model.S3Credential;
import com.vmware.voss.model.StoragePolicy;
import com.vmware.voss.model.StorageUserInfo;
import com.vmware.voss.model.Tenant;
import com.vmware.voss.model.TenantStoragePolicy;
import com.vmware.voss.model.k8s.Cluster;

import java.util.List;

public interface OseInternalClient {

  /**
   * The varargs query parameters are handed unchanged to the URI builder, so an empty call fetches
   * the unfiltered list.
   */
  List<Tenant> getTenants(Object... queryParams);

  List<Cluster> getCseClusters(Object... queryParams);

  RegionInfo getRegionInfo(boolean withHealth);

  List<RegionEndpoint> handshake(List<RegionEndpoint> regionEndpointList);

  /**
   * Returns true only when the remote side answers with HTTP 200.
   */
  boolean syncRegionEndpoint(List<RegionEndpoint> element);

  Tenant getTenant(String orgId);

  /**
   * Sends only the org id; the new activation state comes from the remote side.
   */
  Tenant updateTenantActivationStatus(String orgId);

  String getTenantStorageId(String orgId);

  List<StoragePolicy> getRegionStoragePolicies(Object... queryParams);

  StoragePolicy createRegionStoragePolicy(StoragePolicy storagePolicy);

  StoragePolicy getRegionStoragePolicy(String storagePolicyId);

  StoragePolicy updateRegionStoragePolicy(StoragePolicy storagePolicy);

  StoragePolicy patchRegionStoragePolicy(StoragePolicy storagePolicy);

  TenantStoragePolicy updateTenantStoragePolicy(TenantStoragePolicy tenantStoragePolicy);

  AutoOnboardConfig getRegionAutoOnboardConfig(String region);

  AutoOnboardConfig updateRegionAutoOnboardConfig(AutoOnboardConfig autoOnboardConfig);

  boolean syncUserKey(List<S3Credential> s3Credential);

  List<StorageUserInfo> updateStorageUserMappings(String orgId, String user, List<StorageUserInfo> storageUserMappings);
}
