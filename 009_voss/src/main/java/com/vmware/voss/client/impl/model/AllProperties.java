/*
 * Holds a user scope bound from the JSON member "user_scope"; the field stays null when that
 * member is absent.
 */
package com.vmware.voss.client.impl.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.voss.model.internal.UserScope;

public class AllProperties {
   @JsonProperty("user_scope")
   private UserScope userScope;

   public UserScope getUserScope() {
      return userScope;
   }

   public void setUserScope(final UserScope userScope) {
      this.userScope = userScope;
   }

}
