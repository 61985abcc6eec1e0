/*
 * Signing context for S3 requests that reads SigV4 values from headers: the signed header list,
 * signature and credential are parsed out of the Authorization header, the timestamp comes from
 * X-Amz-Date and the payload hash from x-amz-content-sha256. One constructor wraps a servlet
 * request and sets an expiry window; the other takes method, URI, headers, parameters and region
 * directly and leaves the window at zero.
 */
package com.vmware.voss.security;

import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

// Object represents an incoming request, including the http method, request URI, parameters, headers and so on
public class S3RequestSigningContext extends S3SigV4SigningContext {

    private static final String SIGNATURE_V4_PREFIX = "AWS4-HMAC-SHA256 ";

    private static final String CREDENTIAL_START = "Credential=";

    private static final String SIGNED_HEADERS = "SignedHeaders=";

    private static final String SIGNATURE_START = "Signature=";

    private static final String SEGMENT_END = ",";

    private int expireInSeconds;

    public S3RequestSigningContext(HttpServletRequest request, SecretProvider s3SecretKeyProvider, int expireInSeconds) {
        super(request, s3SecretKeyProvider);
        this.expireInSeconds = expireInSeconds;
    }

    public S3RequestSigningContext(String method, String requestURI, Map<String, String> headerMap,
                                   Map<String, String[]> parameterMap, String region, SecretProvider s3SecretKeyProvider) {
        super(method, requestURI, headerMap, parameterMap, region, s3SecretKeyProvider);
    }

    public String getAuthorizationHeader() {
        return getHeader("Authorization");
    }

    // Authorization: AWS4-HMAC-SHA256 Credential=<access-key>/<date>/<region>/s3/aws4_request,SignedHeaders=host;x-amz-content-sha256;x-amz-date,Signature=<signature>
    @Override
    public String[] getSignedHeaders() {
        String authHeader = getAuthorizationHeader();
        if (StringUtils.isBlank(authHeader)) {
            // Without an Authorization header there are no signed headers, returned as an empty
            // array.
            return new String[0];
        }

        String headersSeg = extractHeaderSeg(authHeader, SIGNED_HEADERS);

        // For example SignedHeaders=host;x-amz-date gives [host, x-amz-date]; when the segment is
        // missing, splitting the empty string yields one empty element.
        return headersSeg.split(";");
    }

    @Override
    public String getSignature() {
        String authHeader = getAuthorizationHeader();
        // Only this getter requires the AWS4-HMAC-SHA256 prefix; the signed header and credential
        // getters parse any non-blank header.
        if (StringUtils.isBlank(authHeader) || !authHeader.startsWith(SIGNATURE_V4_PREFIX)) {
            // return empty string if not starting with "AWS4-HMAC-SHA256 "
            return "";
        }

        return extractHeaderSeg(authHeader, SIGNATURE_START);
    }

    @Override
    public String getTimestamp() {
        return getHeader("X-Amz-Date");
    }

    @Override
    public String getContentSHA256() {
        return getHeader("x-amz-content-sha256");
    }

    @Override
    protected String getCredentialSeg() {
        String authHeader = getAuthorizationHeader();
        if (StringUtils.isBlank(authHeader)) {
            return "";
        }
        return extractHeaderSeg(authHeader, CREDENTIAL_START);
    }

    @Override
    protected boolean isSignatureStillValid() {
        Date requestTime = getRequestTime();

        Date now = new Date();
        // Valid only strictly before request time plus expireInSeconds, e.g. a request stamped
        // 12:00:00 with 300 seconds is rejected from 12:05:00 on.
        return now.before(DateUtils.addSeconds(requestTime, expireInSeconds));
    }

    // Extracts a segment of the AWS Signature V4 authorization header
    private String extractHeaderSeg(String headerValue, String segStart) {
        // Takes the first occurrence of the prefix and reads up to the next comma, or to the end,
        // e.g. ",Signature=abc" at the end gives abc; a missing prefix gives "".
        int start = headerValue.indexOf(segStart);
        if (start == -1) {
            return "";
        }
        start += segStart.length();

        int end = headerValue.indexOf(SEGMENT_END, start);
        if (end != -1) {
            return headerValue.substring(start, end);
        }

        return headerValue.substring(start);
    }
}
