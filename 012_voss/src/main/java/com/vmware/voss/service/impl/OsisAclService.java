/*
 * Binds the shared ACL service to OSIS. validateGrantee has an empty body, so any grantee passes
 * this check unchanged.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.PlatformType;
import com.vmware.voss.annotation.ConditionalOnPlatform;
import com.vmware.voss.model.s3.Grantee;
import com.vmware.voss.service.AclService;

import org.springframework.stereotype.Service;

//@formatter:off

@Service
@ConditionalOnPlatform(platforms = PlatformType.OSIS, type = AclService.class)
public class OsisAclService extends AclServiceBase {

   public PlatformType platform() {
      return PlatformType.OSIS;
   }

   protected void validateGrantee(Grantee grantee) {
      // grantees are not validated on this platform
   }

}
