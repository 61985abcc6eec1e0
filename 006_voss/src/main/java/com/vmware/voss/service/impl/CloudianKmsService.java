/*
 * Cloudian-platform KmsService; it declares no members, so all its behavior is inherited from
 * KmsServiceBase.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.service.KmsService;

import org.springframework.stereotype.Service;

@Service
@ConditionalOnPlatform(
      platforms = PlatformType.CLOUDIAN,
      type = KmsService.class
)
public class CloudianKmsService extends KmsServiceBase {

}
