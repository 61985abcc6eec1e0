/*
 * Posts data batches to a collector service whose base address comes from the environment. The
 * endpoint is set only once Spring has injected the bean, so sendData must not run before that.
 * Each call builds its URL from that endpoint, the configured collector ID and the given instance
 * ID.
 */
package com.vmware.voss.client.impl;

import com.vmware.voss.client.RestClientBase;
import com.vmware.voss.client.SuperColliderClient;
import com.vmware.voss.client.model.SuperColliderBaseRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class SuperColliderClientImpl extends RestClientBase implements SuperColliderClient, InitializingBean {

   private static final Logger logger = LoggerFactory.getLogger(SuperColliderClientImpl.class);

   private static final String WITH_COLLECTOR_AND_INSTANCE_FORMAT = "/sc/api/collectors/%s/instances/%s/batch";

   @Override
   public void afterPropertiesSet() throws Exception {
      setEndpoint(env.getSuperColliderEndpoint());
   }

   @Override
   public boolean sendData(String instanceId, SuperColliderBaseRequest request) {
      String url = getSuperColliderUrl(instanceId);
      if (logger.isDebugEnabled()) {
         logger.debug("Ready to send data to Super Collider by url {} for schema {}.", url, request.getClass());
      }
      ResponseEntity<Void> response = exchange(url, HttpMethod.POST, new HttpEntity<>(request), Void.class);
      // Only status 201 counts as success; any other status returned without an exception, such as
      // 200, yields false.
      return response.getStatusCodeValue() == 201;
   }

   private String getSuperColliderUrl(String instanceId) {
      // For example, endpoint E, collector c1 and instance i9 give
      // E/sc/api/collectors/c1/instances/i9/batch.
      return getEndpoint() + String.format(WITH_COLLECTOR_AND_INSTANCE_FORMAT, env.getCollectorID(), instanceId);
   }
}
