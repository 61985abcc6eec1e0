/*
 * Registers the KMS service for the ECS platform only; all of its behaviour is inherited from
 * KmsServiceBase.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.service.KmsService;

import org.springframework.stereotype.Service;

@Service
@ConditionalOnPlatform(platforms = PlatformType.ECS, type = KmsService.class)
public class EcsKmsService extends KmsServiceBase {

}
