/*
 * Answers a failed S3 authentication with a 401 error body in XML or JSON, and drops cached data
 * for the caller's access key. It finds the access key the way the request was signed: from the
 * multipart form for POST uploads, from the Authorization header when present, and otherwise from
 * presigned query parameters. Removing the key info and user from OssCaches makes the next request
 * for that key look them up again instead of reusing cached entries.
 */
package com.vmware.voss.security;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.google.common.base.Strings;
import com.vmware.voss.AppEnv;
import com.vmware.voss.config.OssCaches;
import com.vmware.voss.error.RestErrorBuilder;
import com.vmware.voss.factory.ObjectMapperFactory;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.logging.ExceptionLoggerHelper;
import com.vmware.voss.model.RestError;
import com.vmware.voss.service.impl.S3RequestUtils;
import com.vmware.voss.util.MediaTypeHelper;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

public class S3AuthenticationEntryPoint implements AuthenticationEntryPoint {

   private static Logger logger = LoggerFactory.getLogger(S3AuthenticationEntryPoint.class);
   private static ObjectMapper mapper = ObjectMapperFactory.INSTANCE.getMapper();
   private static final String S3_TOKEN_AUTH_ERROR = "S3_TOKEN_AUTH_ERROR";

   @Autowired
   AppEnv appEnv;

   @Autowired
   S3SecretProvider s3SecretKeyProvider;

   @Override
   public void commence(HttpServletRequest request, HttpServletResponse response,
         AuthenticationException authenticationException) throws IOException {
      ExceptionLoggerHelper.log(logger, request, authenticationException);

      String authHeader = request.getHeader("Authorization");

      String accessKey;
      // A multipart body marks a form POST upload, whose credential sits in the form fields rather
      // than in headers or the query.
      if (MediaTypeHelper.isMultiPartRequest(request.getContentType())) {
         // this is a POST request
         try {
            PostRequestSigningContext context = new PostRequestSigningContext(request,
                    s3SecretKeyProvider);
            accessKey = context.getAccessKey();
         } catch (Exception e) {
            // The form body cannot be read again here, so no access key is known.
            logger.warn("Cannot read access key from multipart request", e);
            accessKey = null;
         }
      } else {
         // A non-blank Authorization header selects header-based signing with the configured
         // expiry; without one, the request is treated as presigned.
         S3SigV4SigningContext context = StringUtils.isNotBlank(authHeader)
               ? new S3RequestSigningContext(request, s3SecretKeyProvider,
                     appEnv.getS3RequestExpireTime())
               : new PreSignedRequestSigningContext(request, s3SecretKeyProvider);
         accessKey = context.getAccessKey();
      }

      // Skipped when no key was found, including when the multipart branch above failed.
      if (!Strings.isNullOrEmpty(accessKey)) {
         OssCaches.getInstance().removeKeyInfo(accessKey);
         OssCaches.getInstance().removeUser(accessKey);
      }

      response.setStatus(HttpStatus.UNAUTHORIZED.value());
      MediaType mediaType = S3RequestUtils.getResponseType(request);
      // The content type is XML only when the chosen response type is XML; any other type is
      // labelled JSON.
      response.setContentType(mediaType == MediaType.APPLICATION_XML ? MediaType.APPLICATION_XML_VALUE
            : MediaType.APPLICATION_JSON_VALUE);
      RestError error = new RestErrorBuilder().status(HttpStatus.UNAUTHORIZED)
            .code(S3_TOKEN_AUTH_ERROR)
            .message(MessageBundle.INSTANCE.get(S3_TOKEN_AUTH_ERROR, new Object[] {accessKey}))
            .detail("cause", authenticationException.getMessage())
            .requestId(MDC.get("RequestId")).verbose(true).build();
      // Only JSON uses the shared mapper; any other type is written as XML with a new XmlMapper.
      if (mediaType == MediaType.APPLICATION_JSON) {
         mapper.writeValue(response.getOutputStream(), error);
      } else {
         XmlMapper xmlMapper = new XmlMapper();
         xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
         xmlMapper.writeValue(response.getOutputStream(), error);
      }
   }
}
