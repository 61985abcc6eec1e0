/*
 * Registers the interface's default methods as the bill and usage bean for the listed platforms,
 * so each call throws NotImplementedException.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.service.PlatformBillUsageService;

import org.springframework.stereotype.Component;

@Component
@ConditionalOnPlatform(platforms = {PlatformType.AMAZON, PlatformType.ECS, PlatformType.OSIS}, type = PlatformBillUsageService.class)
public class DefaultPlatformBillUsageService implements PlatformBillUsageService {
}
