/*
 * Supplies the S3 service proxy bean for OSIS platforms, inheriting every behavior of
 * S3ServiceProxy unchanged.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;

import org.springframework.stereotype.Service;

@Service
@ConditionalOnPlatform(platforms = PlatformType.OSIS, type = S3ServiceProxy.class)
public class OsisS3ServiceProxy
    extends com.vmware.voss.service.impl.S3ServiceProxy {

}
