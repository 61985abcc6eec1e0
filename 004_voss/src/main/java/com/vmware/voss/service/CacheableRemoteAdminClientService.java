/*
 * Fetches alias metadata for a tenant from a remote vCloud admin client and caches the result
 * through Spring's cache abstraction.
 */
package com.vmware.voss.service;

import com.vmware.voss.client.factory.RemoteVCloudClientFactory;
import com.vmware.voss.client.model.vcloud.MetadataValue;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class CacheableRemoteAdminClientService {
   @Autowired RemoteVCloudClientFactory factory;

   /**
    * Only tenantId forms the cache key, so a later call with another endpoint gets the value
    * cached first; sync = true makes concurrent misses for one key compute it once.
    */
   @Cacheable(cacheNames = "vcloudMultisiteMetadataCache", key = "#tenantId", sync = true)
   public MetadataValue getMetadataForOseStorageId(final String endpoint, final String tenantId) {
       return factory.getRemoteAdminClient(endpoint).getAliasMetadata(tenantId);
   }
}
