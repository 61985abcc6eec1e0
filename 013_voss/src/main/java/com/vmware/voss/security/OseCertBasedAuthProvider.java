/*
 * Authentication provider that checks the evidence carried by an OseCertBasedAuthToken. It looks
 * up the token's region in RegionEndpointInfoRepository and splits the evidence into data and
 * signature. CertificateHandler then verifies the signature with that region's stored public key
 * and key algorithm. On success it returns the authentication the token was built from, so the
 * caller keeps its earlier identity. Each kind of failure is thrown as its own exception.
 */
package com.vmware.voss.security;

import com.vmware.voss.data.model.RegionEndpointInfo;
import com.vmware.voss.data.repository.RegionEndpointInfoRepository;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.VossException;
import com.vmware.voss.handler.impl.CertificateHandler;
import com.vmware.voss.i18n.MessageBundle;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

public class OseCertBasedAuthProvider implements AuthenticationProvider {

   @Autowired
   private RegionEndpointInfoRepository regionEndpointInfoRepository;

   @Autowired
   private CertificateHandler certificateHandler;

   public Authentication authenticate(Authentication authentication)
         throws AuthenticationException {
      // if the region is known, verify the evidence header against its public key
      OseCertBasedAuthToken certBasedAuthToken = (OseCertBasedAuthToken) authentication;
      Optional<RegionEndpointInfo> regionEndpointInfo =
            regionEndpointInfoRepository.findByRegion(certBasedAuthToken.getRegion());
      if (regionEndpointInfo.isPresent()) {
         // evidence format: [data].[signature]
         String[] dataAndSig = StringUtils.split(certBasedAuthToken.getEvidence(), ".");
         if (dataAndSig.length != 2) {
            throw new AuthenticationServiceException(MessageBundle.INSTANCE
                  .get("ERROR_INVALID_EVIDENCE_HEADER_FORMAT", new Object[] {}));
         } else if (!certificateHandler.verifySignature(dataAndSig[0], dataAndSig[1],
               regionEndpointInfo.get().getPublicKey(),
               regionEndpointInfo.get().getKeyAlgorithm())) {
            throw new BadCredentialsException(
                  MessageBundle.INSTANCE.get("ERROR_INVALID_EVIDENCE_HEADER", new Object[] {}));
         } else {
            // Returns the earlier authentication rather than a new token, so this step adds no
            // authorities.
            return ((OseCertBasedAuthToken) authentication).getPreAuthentication();
         }
      } else {
         // An unknown region is reported as a VossException, not an AuthenticationException;
         // OseCertBasedAuthFilter catches both kinds.
         throw new VossException(ErrorCategory.REQUEST_SOURCE_REGION_NOT_GROUPED,
               new Object[] {certBasedAuthToken.getRegion()});
      }
   }

   public boolean supports(Class<?> authentication) {
      // The class must match exactly, so subclasses of OseCertBasedAuthToken are not handled by
      // this provider.
      return authentication.equals(OseCertBasedAuthToken.class);
   }

}
