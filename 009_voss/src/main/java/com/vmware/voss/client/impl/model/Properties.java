/*
 * Same shape as AllProperties: one user scope bound from JSON "user_scope", left null if the
 * member is missing.
 */
package com.vmware.voss.client.impl.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.voss.model.internal.UserScope;

public class Properties {
   @JsonProperty("user_scope")
   private UserScope userScope;

   public UserScope getUserScope() {
      return userScope;
   }

   public void setUserScope(final UserScope userScope) {
      this.userScope = userScope;
   }
}
