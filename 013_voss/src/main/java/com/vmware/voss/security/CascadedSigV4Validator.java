/*
 * Finds which signing variant makes a SigV4 signature match, and remembers it per user agent in
 * sigV4SigningTypeCache. Callers first ask getPreferredSigningPreference, which on a cache miss
 * gives a preference with the context root on the path. signBySigV4 then recomputes the signature
 * through S3SigV4Signer with a clone of that preference, trying variants in a fixed order, and
 * puts the variant that matches into the same cache entry. Both methods key on context.userAgent,
 * so the next request from that agent starts from the variant that last matched.
 */
package com.vmware.voss.security;

import com.vmware.voss.i18n.MessageBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CachePut;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.stereotype.Component;

@Component
public class CascadedSigV4Validator {
   private static final Logger logger = LoggerFactory.getLogger(CascadedSigV4Validator.class);

   @Autowired
   private S3SigV4Signer s3SigV4Signer;

   public void setS3SigV4Signer(S3SigV4Signer s3SigV4Signer) {
      this.s3SigV4Signer = s3SigV4Signer;
   }

   /**
    * Only runs on a cache miss for this user agent; once signBySigV4 has stored a result under the
    * same key, that result is returned instead of this default.
    */
   @Cacheable(cacheNames = "sigV4SigningTypeCache", key = "#context.userAgent")
   public SigningPreference getPreferredSigningPreference(S3SigV4SigningContext context) {
      return new SigningPreference().withContextRootPosition(SigningPreference.ContextRootPosition.ON_PATH);
   }

   @CachePut(cacheNames = "sigV4SigningTypeCache", key = "#context.userAgent")
   public SigningPreference signBySigV4(S3SigV4SigningContext context, SigningPreference def) {
      String signature = context.getSignature();
      // The variants below change this clone, not def itself.
      SigningPreference preference = SigningPreference.clone(def);
      SigningPreference newp = null;
      newp = fillNewPreference(signature, context, preference, newp);
      // Attempts run in this order: the preference as given; ignore-port flipped; ignore-port
      // flipped back and no context root; context root on the path; context root on the host. Each
      // block checks newp == null, so the first match ends the cascade.
      if (newp == null && preference != null) {
         preference.reverseIgnorePort();
         newp = fillNewPreference(signature, context, preference, newp);
      }
      if (newp == null && preference != null) {
         preference.reverseIgnorePort();
         preference.withContextRootPosition(SigningPreference.ContextRootPosition.NONE);
         newp = fillNewPreference(signature, context, preference, newp);
      }
      if (newp == null && preference != null) {
         preference.withContextRootPosition(SigningPreference.ContextRootPosition.ON_PATH);
         newp = fillNewPreference(signature, context, preference, newp);
      }
      if (newp == null && preference != null) {
         preference.withContextRootPosition(SigningPreference.ContextRootPosition.ON_HOST);
         newp = fillNewPreference(signature, context, preference, newp);
      }
      if (newp == null) {
         throw new AuthenticationServiceException(MessageBundle.INSTANCE.get(
               "AUTHORIZATION_HEADER_MALFORMED", new Object[] {signature}));
      }
      logger.debug("Default signing preference for user agent {}: ignore_port={}, context_root={}",
            context.getUserAgent(), newp.ignorePort(), newp.getContextRootPosition());
      return newp;
   }

   /**
    * Returns the preference when the recalculated signature equals the one the client sent;
    * otherwise it passes back the earlier newp unchanged.
    */
   private SigningPreference fillNewPreference(String signature, S3SigV4SigningContext context,
         SigningPreference preference, SigningPreference newp) {
      if (signature.equals(s3SigV4Signer.calculateSignature(context, preference))) {
         newp = preference;
      }
      return newp;
   }
}
