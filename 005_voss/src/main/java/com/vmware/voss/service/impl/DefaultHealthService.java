/*
 * Rates platform health by probing every major and minor endpoint of a PlatformInfo and stamps the
 * result with the current time. If every endpoint is reachable the status is NORMAL. Otherwise the
 * first unreachable major endpoint sets ERROR, or, failing that, the first unreachable minor one
 * sets WARNING, and each names that endpoint.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.model.Health;
import com.vmware.voss.model.PlatformInfo;
import com.vmware.voss.service.PlatformHealthService;
import com.vmware.voss.util.ConnectionUtil;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

@Component
@ConditionalOnPlatform(platforms = {PlatformType.CLOUDIAN, PlatformType.ECS}, type = PlatformHealthService.class)
public class DefaultHealthService implements PlatformHealthService {

   @Override
   public Health checkHealth(PlatformInfo platformInfo) {
      Health health = new Health();
      health.setLastUpdate(new Date());

      // All probes run before any status is chosen, so one check costs one probe per listed
      // endpoint.
      List<String> unreachableEndpoints = Stream
            .of(platformInfo.getMajorEndpoints(), platformInfo.getMinorEndpoints())
            .flatMap(Collection::stream)
            .filter(endpoint -> !ConnectionUtil.probeEndpoint(endpoint))
            .collect(Collectors.toList());

      if (unreachableEndpoints.isEmpty()) {
         health.setOverallStatus(Health.HealthStatus.NORMAL);
         return health;
      }

      // Major endpoints are scanned first, so with major A and minor B both down the status is
      // ERROR for A.
      for (String endpoint : platformInfo.getMajorEndpoints()) {
         if (unreachableEndpoints.contains(endpoint)) {
            health.setOverallStatus(Health.HealthStatus.ERROR, endpoint);
            return health;
         }
      }

      for (String endpoint : platformInfo.getMinorEndpoints()) {
         if (unreachableEndpoints.contains(endpoint)) {
            health.setOverallStatus(Health.HealthStatus.WARNING, endpoint);
            return health;
         }
      }

      health.setOverallStatus(Health.HealthStatus.UNKNOWN);
      return health;
   }

}
