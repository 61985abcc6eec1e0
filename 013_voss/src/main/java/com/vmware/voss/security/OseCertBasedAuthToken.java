/*
 * Carries data from OseCertBasedAuthFilter to OseCertBasedAuthProvider: the evidence and region
 * header values, plus the Authentication an earlier filter already set. Each with-method sets one
 * field and returns the same instance, so the filter builds the token in one chained expression.
 */
package com.vmware.voss.security;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

public class OseCertBasedAuthToken extends AbstractAuthenticationToken {

   private String evidence;
   private String region;
   private Authentication preAuthentication;

   public OseCertBasedAuthToken(Collection<? extends GrantedAuthority> authorities) {
      super(authorities);
   }

   public Authentication getPreAuthentication() {
      return preAuthentication;
   }

   public OseCertBasedAuthToken withPreAuthentication(Authentication preAuthentication) {
      this.preAuthentication = preAuthentication;
      return this;
   }

   public String getRegion() {
      return region;
   }

   public OseCertBasedAuthToken withRegion(String region) {
      this.region = region;
      return this;
   }

   public String getEvidence() {
      return evidence;
   }

   public OseCertBasedAuthToken withEvidence(String evidence) {
      this.evidence = evidence;
      return this;
   }

   /**
    * The evidence string serves as the credential that the provider verifies.
    */
   @Override
   public Object getCredentials() {
      return getEvidence();
   }

   @Override
   public Object getPrincipal() {
      // Takes the principal of the earlier authentication; null when none was attached.
      return preAuthentication != null ? preAuthentication.getPrincipal() : null;
   }
}
