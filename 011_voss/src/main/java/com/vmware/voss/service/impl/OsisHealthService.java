/*
 * Registers the default health checks as the platform health service when the OSIS platform is
 * active, adding nothing of its own.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.service.PlatformHealthService;

import org.springframework.stereotype.Service;

@Service
@ConditionalOnPlatform(platforms = PlatformType.OSIS, type = PlatformHealthService.class)
public class OsisHealthService extends DefaultHealthService {
}
