/*
 * Checks a request body against the client's Content-MD5 header before the rest of the chain sees
 * it. Only requests whose method and some query parameter name match an MD5ValidationEndpoints
 * entry are checked; all others pass straight through. The body is buffered by BodyRequestWrapper,
 * hashed with MD5, Base64-encoded and compared with the header. A malformed or mismatched digest
 * ends the request here with a JSON error. Otherwise the wrapper, not the original request, is
 * passed on.
 */
package com.vmware.voss.s3;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.vmware.voss.AppEnv;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.error.RestErrorBuilder;
import com.vmware.voss.factory.ObjectMapperFactory;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.RestError;
import com.vmware.voss.s3.model.MD5ValidationEndpoints;
import com.vmware.voss.service.impl.S3RequestUtils;
import com.vmware.voss.util.Base64StringHelper;
import com.vmware.voss.util.Crypto;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * @Description To validate the uploaded file content is same as the digest value from user.
 **/

@Component
@Order(2)
public class MD5ValidationFilter extends OncePerRequestFilter {

    @Autowired
    private AppEnv appEnv;

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {

        String method = request.getMethod();
        Map<String,String[]> map = request.getParameterMap();

        // A request qualifies only if the header is present and some parameter name equals an
        // endpoint's param while the HTTP method equals that endpoint's method. Parameter values
        // are ignored.
        boolean validate = request.getHeader("Content-MD5") != null &&
                map.entrySet().stream().anyMatch(entry ->
                        Arrays.stream(MD5ValidationEndpoints.values()).anyMatch(e ->
                                e.getParam().equals(entry.getKey()) && e.getMethod().name().equals(method)));
        if (!validate) {
            filterChain.doFilter(request, response);
            return;
        }

        String md5 = request.getHeader("Content-MD5");

        // Buffers the body up to the configured threshold. A body whose declared length is larger
        // passes through unwrapped and unchecked.
        if (request.getContentLengthLong() > appEnv.getContentMD5Threshold()) {
            filterChain.doFilter(request, response);
            return;
        }
        // An unknown length (-1) passes the check above, so the wrapper's bounded read enforces
        // the same threshold. Such a body that exceeds the threshold comes back empty.
        BodyRequestWrapper requestWrapper = new BodyRequestWrapper(request, appEnv.getContentMD5Threshold());
        byte[] bytes = requestWrapper.getBody();


        // A blank header or an empty buffered body skips the check. The wrapper is still passed on
        // because the original stream has already been consumed.
        if(StringUtils.isBlank(md5) || ArrayUtils.isEmpty(bytes)){
            filterChain.doFilter(requestWrapper, response);
            return;
        }

        ObjectMapper mapper = initObjectMapper(request);

        // A value that does not match the Base64 pattern is rejected as INVALID_DIGEST, which is
        // kept separate from a well-formed digest that simply differs.
        if(!Base64StringHelper.isInBase64Pattern(md5)){
            RestError error = buildRestError(ErrorCategory.INVALID_DIGEST, request, response);
            error.setDetails(Collections.singletonMap("Content-MD5", md5));
            mapper.writeValue(response.getOutputStream(), error);
            return;
        }

        // MD5 yields 16 bytes, which Base64-encode to 24 characters ending in "==". The comparison
        // below is exact and case-sensitive, so the header must match that form character for
        // character.
        String newMd5 = new String(Base64.encodeBase64(Crypto.md5(bytes)));

        if(!md5.equals(newMd5)){
            RestError error = buildRestError(ErrorCategory.BAD_DIGEST, request, response);
            Map<String,Object> details = new HashMap<>();
            details.put("ExpectedDigest", md5);
            details.put("CalculatedDigest", newMd5);
            error.setDetails(details);
            mapper.writeValue(response.getOutputStream(), error);
            return;
        }

        filterChain.doFilter(requestWrapper, response);
    }

    /**
     * A JSON response type gets the factory's default mapper. Any other type gets a mapper with
     * lower-camel-case property names.
     */
    private ObjectMapper initObjectMapper(HttpServletRequest request) {
        MediaType responseType = S3RequestUtils.getResponseType(request);
        if(MediaType.APPLICATION_JSON.equals(responseType)){
            return ObjectMapperFactory.INSTANCE.getMapper();
        }
        return ObjectMapperFactory.INSTANCE.getMapper(PropertyNamingStrategy.LOWER_CAMEL_CASE, true);
    }

    private RestError buildRestError(ErrorCategory errorCategory, HttpServletRequest request,
                                      HttpServletResponse response) {
        // Status and content type are set here, before the caller writes the error body, because
        // they must precede any output.
        response.setStatus(errorCategory.getStatus().value());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        return new RestErrorBuilder()
                .status(errorCategory.getStatus())
                .code(errorCategory.getCode())
                .message(MessageBundle.INSTANCE.get(errorCategory.getDefaultMsg()))
                .requestId(MDC.get("RequestId"))
                .resource(request)
                .verbose(true)
                .build();
    }
}
