/*
 * Reads a tenant's encryption config and writes a new one, with the setter returning the resulting
 * config.
 */
package com.vmware.voss.service;

import com.vmware.voss.model.TenantEncryptionConfig;

public interface TenantEncryptionService {
  TenantEncryptionConfig getConfig(String tenantId);

  TenantEncryptionConfig setConfig(String tenantId, TenantEncryptionConfig request);
}
