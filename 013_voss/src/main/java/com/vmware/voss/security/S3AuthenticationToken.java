package com.vmware.voss.security;

import com.vmware.voss.model.TenantUser;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * Before authentication it carries the signing context of an S3 request, with the access key as
 * principal and the request signature as credentials. After authentication the principal is the
 * key's owner and there are no credentials.
 */
public class S3AuthenticationToken extends AbstractAuthenticationToken {

   private final Object principal;

   /**
    * Set for header-signed and presigned requests.
    */
   private S3SigV4SigningContext signingContext;

   /**
    * Set for multipart form POST uploads.
    */
   private PostRequestSigningContext postRequestSigningContext;

   public S3AuthenticationToken(S3SigV4SigningContext signingContext) {
      super(null);
      this.principal = signingContext.getAccessKey();
      this.signingContext = signingContext;
   }

   public S3AuthenticationToken(PostRequestSigningContext postRequestSigningContext) {
      super(null);
      this.principal = postRequestSigningContext.getAccessKey();
      this.postRequestSigningContext = postRequestSigningContext;
   }

   /**
    * The caller marks the token authenticated.
    */
   public S3AuthenticationToken(TenantUser user, Collection<? extends GrantedAuthority> authorities) {
      super(authorities);
      this.principal = user;
   }

   public S3SigV4SigningContext getSigningContext() {
      return signingContext;
   }

   public PostRequestSigningContext getPostRequestSigningContext() {
      return postRequestSigningContext;
   }

   /**
    * The access key of the request; null once the token holds the user.
    */
   public String getAccessKey() {
      return principal instanceof String ? (String) principal : null;
   }

   @Override
   public Object getCredentials() {
      if (signingContext != null) {
         return signingContext.getSignature();
      }
      return postRequestSigningContext != null ? postRequestSigningContext.getSignature() : null;
   }

   @Override
   public Object getPrincipal() {
      return principal;
   }
}
