package com.vmware.voss.security;

import com.vmware.voss.AppEnv;
import com.vmware.voss.constant.Headers;
import com.vmware.voss.constant.QueryParams;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.util.MediaTypeHelper;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Authenticates S3 requests signed with AWS Signature Version 4: in the Authorization header, in
 * the query of a presigned URL, or in the fields of a multipart form POST. Requests without S3
 * credentials go on unauthenticated, so the token filters after this one can handle them.
 * Authentication failures are answered by the S3 entry point, and bad or expired requests with
 * 400; either way the chain stops.
 */
public class S3AuthenticationFilter extends OncePerRequestFilter {

   private static final String SIGNATURE_V4_PREFIX = "AWS4-HMAC-SHA256 ";
   private static final String TOKEN_PARAM = "token";

   private final AuthenticationManager authenticationManager;
   private final S3AuthenticationEntryPoint entryPoint;
   private final S3SecretProvider s3SecretKeyProvider;
   private final AppEnv appEnv;

   @Autowired
   S3AuthenticationExpiredEntryPoint expiredEntryPoint;

   public S3AuthenticationFilter(AuthenticationManager authenticationManager,
         S3AuthenticationEntryPoint entryPoint, S3SecretProvider s3SecretKeyProvider, AppEnv appEnv) {
      this.authenticationManager = authenticationManager;
      this.entryPoint = entryPoint;
      this.s3SecretKeyProvider = s3SecretKeyProvider;
      this.appEnv = appEnv;
   }

   @Override
   protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
         FilterChain chain) throws ServletException, IOException {
      try {
         S3AuthenticationToken authRequest = buildAuthenticationRequest(request);
         if (authRequest == null) {
            chain.doFilter(request, response);
            return;
         }
         if (logger.isDebugEnabled()) {
            logger.debug(String.format("S3 authentication of access key %s", authRequest.getAccessKey()));
         }
         checkNotExpired(authRequest);
         Authentication authResult = authenticationManager.authenticate(authRequest);
         SecurityContextHolder.getContext().setAuthentication(authResult);
      } catch (AuthenticationException ex) {
         SecurityContextHolder.clearContext();
         entryPoint.commence(request, response, ex);
         return;
      } catch (BadRequestException ex) {
         SecurityContextHolder.clearContext();
         expiredEntryPoint.commence(request, response, ex);
         return;
      }
      chain.doFilter(request, response);
   }

   /**
    * Picks the signing context the way S3AuthenticationEntryPoint does: a multipart body is a form
    * POST, an Authorization header a header-signed request, and otherwise a presigned query. Gives
    * null when the request carries no S3 credentials: a multipart request sent with a VCD token,
    * an Authorization header of another scheme (Bearer, Basic), a query without X-Amz-Signature or
    * a form without a signature field.
    */
   private S3AuthenticationToken buildAuthenticationRequest(HttpServletRequest request) {
      String authHeader = request.getHeader(Headers.AUTHORIZATION);
      if (MediaTypeHelper.isMultiPartRequest(request.getContentType())) {
         if (hasVcdToken(request)) {
            return null;
         }
         PostRequestSigningContext context = new PostRequestSigningContext(request, s3SecretKeyProvider);
         return StringUtils.isNotBlank(context.getSignature()) ? new S3AuthenticationToken(context) : null;
      }
      if (StringUtils.isNotBlank(authHeader)) {
         return authHeader.startsWith(SIGNATURE_V4_PREFIX)
               ? new S3AuthenticationToken(new S3RequestSigningContext(request, s3SecretKeyProvider,
                     appEnv.getS3RequestExpireTime()))
               : null;
      }
      if (StringUtils.isNotBlank(request.getParameter(QueryParams.X_AMZ_SIGNATURE))) {
         return new S3AuthenticationToken(new PreSignedRequestSigningContext(request, s3SecretKeyProvider));
      }
      return null;
   }

   /**
    * The same token sources as VCDPreAuthenticationFilter: the JWT headers, then the "token"
    * query parameter.
    */
   private boolean hasVcdToken(HttpServletRequest request) {
      return JwtTokenRetriever.INSTANCE.getJwtToken(request) != null
            || StringUtils.isNotEmpty(request.getParameter(TOKEN_PARAM));
   }

   /**
    * Header-signed requests expire the configured time after their X-Amz-Date, presigned ones
    * after X-Amz-Expires. Form POSTs are not checked here.
    */
   private void checkNotExpired(S3AuthenticationToken authRequest) {
      S3SigV4SigningContext context = authRequest.getSigningContext();
      if (context != null && !context.isSignatureStillValid()) {
         throw new BadRequestException(ErrorCategory.INVALID_REQUEST);
      }
   }
}
