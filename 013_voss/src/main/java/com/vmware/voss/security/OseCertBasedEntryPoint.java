/*
 * Turns a cert-based authentication failure into a 401 JSON response. The exception is logged with
 * request details, then a RestError is built. Its code is ERROR_CERT_BASED_AUTH, its message is
 * formatted with the incoming evidence header, its cause detail is the exception message, and its
 * request id comes from the RequestId MDC entry. The shared ObjectMapper writes it to the response
 * body.
 */
package com.vmware.voss.security;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.voss.error.RestErrorBuilder;
import com.vmware.voss.factory.ObjectMapperFactory;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.logging.ExceptionLoggerHelper;
import com.vmware.voss.model.RestError;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

public class OseCertBasedEntryPoint implements AuthenticationEntryPoint {

   private static final Logger logger = LoggerFactory.getLogger(OseCertBasedEntryPoint.class);

   private static final ObjectMapper mapper = ObjectMapperFactory.INSTANCE.getMapper();

   @Override
   public void commence(HttpServletRequest request, HttpServletResponse response,
         AuthenticationException authException) throws IOException, ServletException {
      ExceptionLoggerHelper.log(logger, request, authException);
      // Status and content type are set before the body is written, because they cannot change
      // once the response output is committed.
      response.setStatus(HttpStatus.UNAUTHORIZED.value());
      response.setContentType("application/json");
      RestError error = new RestErrorBuilder().status(HttpStatus.UNAUTHORIZED)
            .code("ERROR_CERT_BASED_AUTH")
            .message(MessageBundle.INSTANCE.get("ERROR_CERT_BASED_AUTH",
                  new Object[] {request.getHeader("X-VMWARE-VOSS-EVIDENCE")}))
            .detail("cause", authException.getMessage()).requestId(MDC.get("RequestId"))
            .verbose(true).build();
      mapper.writeValue(response.getOutputStream(), error);
   }
}
