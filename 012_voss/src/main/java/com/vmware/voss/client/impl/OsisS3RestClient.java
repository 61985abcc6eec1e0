/*
 * Points the shared S3 REST client at the first configured OSIS platform's endpoint.
 */
package com.vmware.voss.client.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.client.S3RestClient;

import org.springframework.stereotype.Component;

@Component
@ConditionalOnPlatform(platforms = PlatformType.OSIS, type = S3RestClient.class)
public class OsisS3RestClient extends AbstractS3RestClient {

   @Override
   public void afterPropertiesSet() {
      setEndpoint(getEnv().getOsisPlatformS3Endpoint(getEnv().getOsisPlatforms().get(0)));
      // The endpoint is set before the base initialization runs, so that initialization already
      // sees it.
      super.afterPropertiesSet();
   }
}
