/*
 * Registers the parent S3 service proxy, unchanged, as the bean used when the platform is
 * Cloudian.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;

import org.springframework.stereotype.Service;

@Service
@ConditionalOnPlatform(platforms = PlatformType.CLOUDIAN, type = S3ServiceProxy.class)
public class CloudianS3ServiceProxy extends S3ServiceProxy {
}
