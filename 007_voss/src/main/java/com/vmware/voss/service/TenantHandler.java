/*
 * Looks up tenant records by ID in two forms, an Optional and a variant named for throwing when
 * none is found. It also offers a lookup with an optional connectivity check and lists remote
 * tenants for a platform under a tenant admin context.
 */
package com.vmware.voss.service;

import com.vmware.voss.data.model.TenantInfo;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.RemoteTenantInfo;

import java.util.Optional;
import java.util.Set;

public interface TenantHandler {
  TenantInfo getAndValidateTenantInfo(String tenantId, Boolean checkConnectivity);

  TenantInfo getByIdOrThrow(String tenantId);

  Optional<TenantInfo> getById(String tenantId);

  Set<RemoteTenantInfo> getRemoteTenants(AuthContext tenantAdminContext, String platform);
}
