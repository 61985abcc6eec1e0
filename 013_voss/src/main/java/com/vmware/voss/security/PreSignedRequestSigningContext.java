/*
 * Signing context for presigned S3 URLs, where the SigV4 fields travel as query parameters instead
 * of an Authorization header. It reads signature, timestamp, signed headers, credential and expiry
 * from X-Amz-* parameters. It reports the payload hash as UNSIGNED-PAYLOAD and leaves
 * X-Amz-Signature out of the parameters that go into the signature.
 */
package com.vmware.voss.security;

import com.vmware.voss.error.InvalidArgumentException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.http.HttpMethod;

public class PreSignedRequestSigningContext extends S3SigV4SigningContext {

    private static final String UNSIGNED_PAYLOAD = "UNSIGNED-PAYLOAD";
    private static final String HEADER_SEPARATOR = ";";
    private final boolean isEmptyContent;

    public PreSignedRequestSigningContext(HttpServletRequest request, S3SecretProvider s3SecretKeyProvider) {
        super(request, s3SecretKeyProvider);
        // getContentLength returns -1 when the length is unknown, so such requests also count as
        // empty.
        isEmptyContent = request.getContentLength() <= 0;
    }

    public String[] getSignedHeaders() {
        String[] signedHeaders =  getParameter("X-Amz-SignedHeaders");
        List<String> result = new ArrayList<>();
        // Each value may hold several names joined by ';', so 'host;x-amz-date' yields 'host' and
        // 'x-amz-date'.
        for (String signedHeader : signedHeaders) {
           String[] headers = signedHeader.split(HEADER_SEPARATOR);
           result.addAll(Arrays.asList(headers));
        }
        return result.toArray(new String[result.size()]);
    }

    @Override
    public String getSignature() {
        return getSingleParameter("X-Amz-Signature");
    }

    public String getTimestamp() {
        return getSingleParameter("X-Amz-Date");
    }

    public String getContentSHA256() {
            return UNSIGNED_PAYLOAD;
    }

    public Map<String, String[]> getParameterMap() {
        // For POST request with empty content, we return empty parameter map for calculating signature
        if (isEmptyContent && getMethod().equals(HttpMethod.POST.toString())) {
            return new HashMap<>();
        }
        // The map is copied before removal so the shared parameterMap keeps the signature. The
        // signature is left out because it cannot be part of its own input.
        Map<String, String[]> result = new HashMap<>(parameterMap);
        result.remove("X-Amz-Signature");
        return result;
    }

    protected String getCredentialSeg() {
        String credentialSeg = getSingleParameter("X-Amz-Credential");
        if (StringUtils.isBlank(credentialSeg)) {
            return "";
        }
        // URL-decoded, so 'KEY%2FDAY%2FREGION' becomes 'KEY/DAY/REGION', ready to split on
        // slashes.
        return decodeParamValue(credentialSeg);
    }

    @Override
    protected boolean isSignatureStillValid() {
        // Seconds of validity, counted from the request time. A missing or non-numeric value gives
        // 0, and then the check fails unless the request time lies in the future. With 3600, a
        // request signed at time T is valid until just before T plus one hour.
        String expires = getSingleParameter("X-Amz-Expires");
        int duration;
        try {
             duration = Integer.parseInt(expires);
        } catch (NumberFormatException ex) {
             duration = 0;
        }
        Date requestTime = getRequestTime();
        Date now = new Date();
        return now.before(DateUtils.addSeconds(requestTime, duration));
    }

    private String getSingleParameter(String paramName) {
        String[] parameters = getParameter(paramName);
        // Returns the first value of the parameter, or an empty string when it has no values.
        return parameters.length > 0 ? parameters[0] : "";
    }

    private String decodeParamValue(String paramValue) {
        try {
            return URLDecoder.decode (paramValue, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException ex) {
            throw new InvalidArgumentException("ERROR_UNSUPPORTED_ENCODING",
                    new Object[] {StandardCharsets.UTF_8.name()});
        }
    }
}
