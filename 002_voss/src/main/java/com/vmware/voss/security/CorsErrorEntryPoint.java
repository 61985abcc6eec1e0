/*
 * Writes a 403 Forbidden error body after a failed CORS check. commence sets the status, builds a
 * RestError through buildError and serializes it as XML or JSON, depending on the media type
 * S3RequestUtils picks for the request. Both mappers are static and shared by every instance.
 */
package com.vmware.voss.security;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.vmware.voss.error.OssException;
import com.vmware.voss.error.RestErrorBuilder;
import com.vmware.voss.factory.ObjectMapperFactory;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.RestError;
import com.vmware.voss.service.impl.S3RequestUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.MDC;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;

public class CorsErrorEntryPoint {

    private static final ObjectMapper mapper = ObjectMapperFactory.INSTANCE.getMapper();
    /**
     * The XML mapper writes snake_case property names. The cast relies on the factory returning an
     * XmlMapper for this call.
     */
    private static final XmlMapper xmlMapper = (XmlMapper) ObjectMapperFactory.INSTANCE.getMapper(PropertyNamingStrategy.SNAKE_CASE, true);

    private final static String CORS_RULE_NOT_MEET = "CORS_RULE_NOT_MEET";

    public void commence(HttpServletRequest request, HttpServletResponse response, OssException ex) throws IOException {
        response.setStatus(HttpStatus.FORBIDDEN.value());

        RestError restError = buildError(request, ex, ex.getCode(), ex.getArgs());
        MediaType mediaType = S3RequestUtils.getResponseType(request);
        // The XML content type is set only when getResponseType returns the APPLICATION_XML
        // constant itself, because the check compares references; any other value gets the JSON
        // content type.
        response.setContentType(mediaType == MediaType.APPLICATION_XML ? MediaType.APPLICATION_XML_VALUE : MediaType.APPLICATION_JSON_VALUE);
        if (mediaType == MediaType.APPLICATION_JSON) {
            mapper.writeValue(response.getOutputStream(), restError);
        } else {
            xmlMapper.writeValue(response.getOutputStream(), restError);
        }
    }

    /**
     * The error code is always CORS_RULE_NOT_MEET whatever the exception is. msgCode and args only
     * choose the localized message text, and the request id is read from the logging MDC.
     */
    private RestError buildError(HttpServletRequest request, OssException e, String msgCode, Object... args) {
        return new RestErrorBuilder()
                .status(HttpStatus.FORBIDDEN)
                .code(CORS_RULE_NOT_MEET)
                .message(MessageBundle.INSTANCE.get(msgCode, args))
                .resource(request)
                .requestId(MDC.get("RequestId"))
                .detailCause(e)
                .build();
    }
}
