package com.vmware.voss.factory;

import com.vmware.voss.AppEnv;
import com.vmware.voss.client.OseInternalClient;
import com.vmware.voss.client.impl.OseInternalClientImpl;
import com.vmware.voss.client.impl.VCloudAdminClient;
import com.vmware.voss.handler.impl.CertificateHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OseInternalClientFacotry {

   /**
    * Static, so strict clients are shared by every instance and kept for the life of the process.
    * Only the client for the latest token of each endpoint is kept; older tokens' entries are removed.
    */
   private static final Map<String, OseInternalClient> ENDPOINT_CLIENT_MAP = new ConcurrentHashMap<>();

   @Autowired
   VCloudAdminClient vCloudAdminClient;

   @Autowired
   RestTemplateFactory restTemplateFactory;

   @Autowired
   AppEnv appEnv;

   @Autowired
   CertificateHandler certificateHandler;

   public OseInternalClient getOseInternalStrictClient(String endpoint, String vcdSessionToken) {
      // The key joins endpoint and token, e.g. "h1" and "t1" give "h1|t1". computeIfAbsent builds
      // at most one strict client per key.
      String cacheKey = String.format("%s|%s", endpoint, vcdSessionToken);
      String endpointPrefix = String.format("%s|", endpoint);
      ENDPOINT_CLIENT_MAP.keySet().removeIf(k -> k.startsWith(endpointPrefix) && !k.equals(cacheKey));
      return ENDPOINT_CLIENT_MAP.computeIfAbsent(cacheKey,
            key -> new OseInternalClientImpl(endpoint, restTemplateFactory, vCloudAdminClient,
            appEnv, true, certificateHandler).withVcdSessionToken(vcdSessionToken));
   }

   /**
    * Builds a fresh, uncached loose client on every call.
    */
   public OseInternalClient newOseInternalLooseClient(String endpoint, String vcdSessionToken) {
      return new OseInternalClientImpl(endpoint, restTemplateFactory, vCloudAdminClient,
            appEnv).withVcdSessionToken(vcdSessionToken);
   }
}
