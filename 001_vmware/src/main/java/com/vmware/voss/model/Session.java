/*
 * Spring Security pre-authenticated token that also carries a session token string and its
 * TenantUser; both are set after construction and stay null until then.
 */
package com.vmware.voss.model;

import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;

public class Session  extends PreAuthenticatedAuthenticationToken {

   private String token;

   private TenantUser user;
   public Session(Object aPrincipal, Object aCredentials) {
      super(aPrincipal, aCredentials);
   }

   public String getToken() {
      return token;
   }

   public void setToken(String token) {
      this.token = token;
   }

   public TenantUser getUser() {
      return user;
   }

   public void setUser(TenantUser user) {
      this.user = user;
   }
}
