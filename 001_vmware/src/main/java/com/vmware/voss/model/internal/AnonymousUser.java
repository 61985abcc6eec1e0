/*
 * Builds a TenantUser for requests without a named identity. The given name becomes both the name
 * and the full name, and the user is marked active with the ANONYMOUS role and the S3_SIGNATURE
 * source.
 */
package com.vmware.voss.model.internal;

import com.vmware.voss.model.IdentitySource;
import com.vmware.voss.model.TenantUser;

import java.util.HashSet;

public class AnonymousUser extends TenantUser {

   public AnonymousUser(String anonymousId, String anonymousName) {
      // The super constructor gets an empty string and an empty set for its remaining arguments.
      super(anonymousName, "", new HashSet<>());
      setId(anonymousId);
      setFullName(anonymousName);
      setActive(true);
      setRole(Role.ANONYMOUS);
      setSourceType(IdentitySource.S3_SIGNATURE);
   }
}
