/*
 * Supplies the KMS service for the OSIS platform and inherits all its behaviour from
 * KmsServiceBase unchanged.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.service.KmsService;

import org.springframework.stereotype.Service;

@Service
@ConditionalOnPlatform(platforms = PlatformType.OSIS, type = KmsService.class)
public class OsisKmsService extends KmsServiceBase {
}
