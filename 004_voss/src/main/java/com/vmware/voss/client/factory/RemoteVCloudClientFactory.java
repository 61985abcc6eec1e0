/*
 * Hands out one remote vCloud client per endpoint string, with separate maps for admin and regular
 * clients. The maps are static, so every instance of this component shares them, and entries are
 * never removed.
 */
package com.vmware.voss.client.factory;

import com.vmware.voss.AppEnv;
import com.vmware.voss.client.impl.RemoteVCloudAdminClient;
import com.vmware.voss.client.impl.RemoteVCloudClient;
import com.vmware.voss.factory.RestTemplateFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RemoteVCloudClientFactory {
   private static final Map<String, RemoteVCloudAdminClient> ADMIN_CLIENT_MAP = new ConcurrentHashMap<>();
   private static final Map<String, RemoteVCloudClient> CLIENT_MAP = new ConcurrentHashMap<>();

   @Autowired
   private RestTemplateFactory restTemplateFactory;
   @Autowired
   private AppEnv env;

   public RemoteVCloudAdminClient getRemoteAdminClient(String endpoint) {
      // computeIfAbsent on a ConcurrentHashMap builds at most one client per endpoint, even under
      // concurrent calls; the first caller's template factory and environment are used, and a null
      // endpoint throws NullPointerException.
      return ADMIN_CLIENT_MAP.computeIfAbsent(endpoint, $ -> new RemoteVCloudAdminClient(endpoint, restTemplateFactory, env));
   }

   public RemoteVCloudClient getRemoteClient(String endpoint) {
      return CLIENT_MAP.computeIfAbsent(endpoint, $ -> new RemoteVCloudClient(endpoint, restTemplateFactory, env));
   }
}
