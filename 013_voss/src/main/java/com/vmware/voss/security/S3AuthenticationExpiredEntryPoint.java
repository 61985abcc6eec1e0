/*
 * Writes a 400 error body for a request rejected with a BadRequestException, in XML or JSON
 * depending on the response type chosen for the request. It is a Spring component that callers
 * invoke directly with the exception, rather than a Spring Security entry point. The error code
 * comes from the exception, and the message is looked up by its message code with no arguments.
 * The RequestId MDC value goes into both the log line and the body.
 */
package com.vmware.voss.security;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.RestErrorBuilder;
import com.vmware.voss.factory.ObjectMapperFactory;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.RestError;
import com.vmware.voss.service.impl.S3RequestUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;

@Component
public class S3AuthenticationExpiredEntryPoint {

   private static Logger logger =
         LoggerFactory.getLogger(S3AuthenticationExpiredEntryPoint.class);
   private static ObjectMapper mapper = ObjectMapperFactory.INSTANCE.getMapper();

   public void commence(HttpServletRequest request, HttpServletResponse response,
         BadRequestException ex) throws IOException {

      // The exception is passed last, so SLF4J logs its stack trace instead of using it to fill a
      // placeholder.
      logger.error("Request {} has failed.", MDC.get("RequestId"), ex);

      response.setStatus(HttpStatus.BAD_REQUEST.value());
      MediaType mediaType = S3RequestUtils.getResponseType(request);
      response.setContentType(mediaType == MediaType.APPLICATION_XML ? MediaType.APPLICATION_XML_VALUE
            : MediaType.APPLICATION_JSON_VALUE);

      RestError error = new RestErrorBuilder().status(HttpStatus.BAD_REQUEST).code(ex.getCode())
            .message(MessageBundle.INSTANCE.get(ex.getMessageCode(), new Object[] {}))
            .requestId(MDC.get("RequestId")).verbose(true).build();

      // Same split as in S3AuthenticationEntryPoint: JSON goes through the shared mapper, and
      // every other type is written as XML.
      if (mediaType == MediaType.APPLICATION_JSON) {
         mapper.writeValue(response.getOutputStream(), error);
      } else {
         XmlMapper xmlMapper = new XmlMapper();
         xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
         xmlMapper.writeValue(response.getOutputStream(), error);
      }
   }
}
