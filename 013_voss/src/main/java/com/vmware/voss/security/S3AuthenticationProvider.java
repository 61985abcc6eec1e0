package com.vmware.voss.security;

import com.vmware.voss.model.IdentitySource;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.service.S3AccessKeyLogger;

import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Checks the signature of an S3 request against the secret of its access key, then resolves the
 * key's owner and grants the owner's role as the only authority.
 */
public class S3AuthenticationProvider implements AuthenticationProvider {

   @Autowired
   S3SecretProvider s3SecretProvider;

   @Autowired
   private CascadedSigV4Validator cascadedSigV4Validator;

   @Autowired
   private S3SigV4Signer s3SigV4Signer;

   @Autowired
   private S3SigV4PostRequestSigner s3SigV4PostRequestSigner;

   @Autowired
   S3AccessKeyLogger s3AccessKeyLogger;

   @Override
   public Authentication authenticate(Authentication authentication) throws AuthenticationException {
      S3AuthenticationToken token = (S3AuthenticationToken) authentication;
      // Authentication failures pass as they are; any other failure, such as an unknown access
      // key, is rethrown as AuthenticationServiceException.
      try {
         if (token.getPostRequestSigningContext() != null) {
            checkPostSignature(token.getPostRequestSigningContext());
         } else {
            checkSigV4Signature(token.getSigningContext());
         }
         String accessKey = token.getAccessKey();
         s3AccessKeyLogger.log(accessKey);
         TenantUser user = s3SecretProvider.getUser(accessKey);
         user.setSourceType(IdentitySource.S3_SIGNATURE);
         S3AuthenticationToken result = new S3AuthenticationToken(user,
               Collections.singleton(new SimpleGrantedAuthority(user.getRole().getName())));
         result.setDetails(user);
         result.setAuthenticated(true);
         return result;
      } catch (AuthenticationException e) {
         throw e;
      } catch (Exception e) {
         throw new AuthenticationServiceException(e.getMessage(), e);
      }
   }

   /**
    * The preference cached for the client's user agent is tried first. When it does not give the
    * request's signature, the validator tries the other preferences and caches the one that
    * matches, or fails when none does.
    */
   private void checkSigV4Signature(S3SigV4SigningContext context) {
      SigningPreference preference = cascadedSigV4Validator.getPreferredSigningPreference(context);
      if (!context.getSignature().equals(s3SigV4Signer.calculateSignature(context, preference))) {
         cascadedSigV4Validator.signBySigV4(context, preference);
      }
   }

   private void checkPostSignature(PostRequestSigningContext context) {
      if (!StringUtils.equals(context.getSignature(), s3SigV4PostRequestSigner.calculateSignature(context))) {
         throw new BadCredentialsException("The signature of the POST policy does not match.");
      }
   }

   @Override
   public boolean supports(Class<?> authentication) {
      return S3AuthenticationToken.class.isAssignableFrom(authentication);
   }
}
