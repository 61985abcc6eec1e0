/*
 * Configures the S3 REST client for the Cloudian platform: the endpoint comes from the environment
 * and is set before the parent's afterPropertiesSet, so that step already sees it.
 */
package com.vmware.voss.client.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.client.S3RestClient;

import org.springframework.stereotype.Component;

@Component
@ConditionalOnPlatform(platforms = PlatformType.CLOUDIAN, type = S3RestClient.class)
public class CloudianS3RestClient extends AbstractS3RestClient {

    @Override
    public void afterPropertiesSet() {
        setEndpoint(getEnv().getCloudianS3Endpoint());
        super.afterPropertiesSet();
    }
}
