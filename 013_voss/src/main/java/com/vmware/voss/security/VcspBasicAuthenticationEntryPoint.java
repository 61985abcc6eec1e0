/*
 * Answers authentication failures on Basic-auth requests with a 401 and a JSON error body.
 * commence logs the exception against the request and sets the status, the JSON content type and a
 * Basic WWW-Authenticate challenge. It then builds a RestError that passes the request's
 * Authorization header as the message argument and carries the exception message as the cause
 * detail. The error is written with a shared ObjectMapper.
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
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

public class VcspBasicAuthenticationEntryPoint implements AuthenticationEntryPoint {

	private static Logger logger = LoggerFactory.getLogger(VcspBasicAuthenticationEntryPoint.class);
	private static ObjectMapper mapper = ObjectMapperFactory.INSTANCE.getMapper();

	private static final String BASIC = "Basic";
	private static final String BASIC_AUTH_ERROR = "BASIC_AUTH_ERROR";

	@Override
	public void commence(HttpServletRequest request, HttpServletResponse response,
			AuthenticationException authException) throws IOException, ServletException {
		ExceptionLoggerHelper.log(logger, request, authException);
		response.setStatus(HttpStatus.UNAUTHORIZED.value());
		response.setContentType(MediaType.APPLICATION_JSON_VALUE);
		response.setHeader(HttpHeaders.WWW_AUTHENTICATE, VcspBasicAuthenticationEntryPoint.BASIC);
		RestError error = new RestErrorBuilder().status(HttpStatus.UNAUTHORIZED)
				.code(BASIC_AUTH_ERROR).message(MessageBundle.INSTANCE.get(BASIC_AUTH_ERROR,
						new Object[] {request.getHeader(HttpHeaders.AUTHORIZATION)}))
				.detail("cause", authException.getMessage())
				.requestId(MDC.get("RequestId")).verbose(true).build();
		// The body is written last, because status and headers set after the output stream is
		// written may be ignored once the response is committed.
		mapper.writeValue(response.getOutputStream(), error);
	}

}
