/*
 * Servlet filter that asks for a second proof on internal API calls. An earlier filter must
 * already have put an authenticated Authentication into the security context. Requests under
 * /api/v1/internal, other than two listed paths, must then carry the X-VMWARE-VOSS-EVIDENCE and
 * X-VMWARE-VOSS-REGION headers. These headers and the existing authentication are packed into an
 * OseCertBasedAuthToken and checked by the AuthenticationManager. A failure goes to the injected
 * entry point and ends the chain; other requests pass straight through.
 */
package com.vmware.voss.security;

import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.VossException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.web.filter.OncePerRequestFilter;

public class OseCertBasedAuthFilter extends OncePerRequestFilter {

   private final AuthenticationEntryPoint entryPoint;
   private final AuthenticationManager authenticationManager;

   /**
    * These exact request URIs skip the check. A match needs the whole URI, so
    * '/api/v1/internal/region-info/' with a trailing slash is still checked.
    */
   private static final Set<String> BYPASS_API_SET = new HashSet<>();
   static {
      BYPASS_API_SET.add("/api/v1/internal/region-info");
      BYPASS_API_SET.add("/api/v1/internal/region-endpoints/handshake");
   }

   public OseCertBasedAuthFilter(AuthenticationManager authenticationManager,
         AuthenticationEntryPoint entryPoint) {
      this.authenticationManager = authenticationManager;
      this.entryPoint = entryPoint;
   }

   @Override
   protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
         FilterChain filterChain) throws ServletException, IOException {
      // evidence is only checked for requests already authenticated by an earlier filter
      Authentication preAuth = SecurityContextHolder.getContext().getAuthentication();
      // Both conditions must hold, so an unauthenticated request on an internal path is not
      // rejected here and continues down the chain.
      if (pathRequireAuth(request) && authenticatedByVcd(preAuth)) {
         String ossEvidence = request.getHeader("X-VMWARE-VOSS-EVIDENCE");
         String region = request.getHeader("X-VMWARE-VOSS-REGION");
         try {
            if (StringUtils.isBlank(ossEvidence) || StringUtils.isBlank(region)) {
               throw new BadRequestException(
                     ErrorCategory.MISSING_REGION_OR_EVIDENCE_FOR_CERT_BASED_AUTH);
            }
            OseCertBasedAuthToken authToken = new OseCertBasedAuthToken(Collections.emptyList())
                  .withPreAuthentication(preAuth).withEvidence(ossEvidence)
                  .withRegion(request.getHeader("X-VMWARE-VOSS-REGION"));
            // The returned Authentication is not stored. Success only means no exception was
            // thrown, and the security context keeps the earlier authentication.
            authenticationManager.authenticate(authToken);
         } catch (AuthenticationException | VossException e) {
            // The entry point accepts only an AuthenticationException, so a VossException is
            // wrapped with its message and cause. Returning here keeps the request from reaching
            // later filters.
            entryPoint.commence(request, response, e instanceof VossException
                  ? new AuthenticationServiceException(e.getMessage(), e) : (AuthenticationException) e);
            return;
         }
      }
      filterChain.doFilter(request, response);
   }

   private boolean authenticatedByVcd(Authentication preAuth) {
      return preAuth != null && preAuth.isAuthenticated();
   }

   /*
    * Only handles APIs that start with /api/v1/internal, except those in the bypass set.
    */
   private boolean pathRequireAuth(HttpServletRequest request) {
      // getRequestURI excludes the query string. For example, '/api/v1/internal/region-info' gives
      // false because it is bypassed, '/api/v1/internal/anything' gives true, and
      // '/api/v2/anything' gives false.
      return internalApi(request) && !BYPASS_API_SET.contains(request.getRequestURI());
   }

   private static boolean internalApi(HttpServletRequest request) {
      return request.getRequestURI().startsWith("/api/v1/internal");
   }
}
