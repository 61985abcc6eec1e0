/*
 * Amazon-platform S3 REST client: afterPropertiesSet sets env's Amazon S3 endpoint before the
 * parent's initialization runs, so that step already sees it.
 */
package com.vmware.voss.client.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.client.S3RestClient;
import com.vmware.voss.util.AmazonEndpointUtil;

import org.springframework.stereotype.Component;

@Component
@ConditionalOnPlatform(platforms = PlatformType.AMAZON, type = S3RestClient.class)
public class AmazonS3RestClient extends AbstractS3RestClient {
	@Override
	public void afterPropertiesSet() {
		setEndpoint(env.getAmazonEndpoint(AmazonEndpointUtil.ServiceName.S3));
		super.afterPropertiesSet();
	}
}
