package com.vmware.voss.security;

import com.vmware.voss.util.Crypto;
import com.vmware.voss.util.UriHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.stereotype.Component;

/**
 * Generate AWS Signature Version 4 signature.
 */
@Component
public class S3SigV4Signer {
    private static Logger logger = LoggerFactory.getLogger(S3SigV4Signer.class);

    private static final char CHAR_SPACE = ' ';
    private static final char CHAR_NEW_LINE = '\n';
    private static final char CHAR_RETURN = '\r';
    private static final char CHAR_TAB = '\u0009';
    private static final char CHAR_VERTICAL_TAB = '\u000B';
    private static final char CHAR_FORM_FEED = '\u000C';

    private static final String AWS4_TERMINATOR = "aws4_request";
    private static final String LINE_SEPARATOR = "\n";
    private static final String QUERY_PARAM_CONNECTOR = "&";
    private static final String QUERY_PARAM_ASSIGN = "=";
    private static final String AWS_SIGNATURE_PREFIX = "AWS4";
    private static final String STRING_TO_SIGN_FORMAT = AWS_SIGNATURE_PREFIX + "-HMAC-SHA256" + LINE_SEPARATOR
            + "%s" + LINE_SEPARATOR
            + "%s" + LINE_SEPARATOR
            + "%s";

    private static final String UNSIGNED_PAYLOAD = "UNSIGNED-PAYLOAD";

    protected static final String SCOPE_FORMAT = "%s/%s/%s/aws4_request";

    /**
     * Create instance of Signer
     */
    public S3SigV4Signer() {
    }

    /**
     * Calculate signature based on signing context.
     *
     * @param context    signing context
     * @param preference signing preference for processing signing context
     * @return calculated signature
     */
    public String calculateSignature(final S3SigV4SigningContext context, final SigningPreference preference) {
        logger.debug("Calculating signature V4 with preference ignore_port={}, context_root_position={}",
                preference.ignorePort(), preference.getContextRootPosition());

        // The generated signature based on canonical request, string to sign and signing key.
        final String dateString = context.getDate();
        if (StringUtils.isBlank(dateString)) {
            throw new AuthenticationServiceException("Missing date info in credential segment.");
        }
        final String stringToSign = calculateStringToSign(context, preference);
        final byte[] signingKey = generateSigningKey(context);
        final String result = Hex.encodeHexString(Crypto.hashByHmacSHA256(stringToSign, signingKey));
        logger.debug("Signature V4 auth - Calculated signature: {}", result);
        return result;
    }

    /**
     * Calculate signature based on signing context. Default preference is used.
     *
     * @param context signing context
     * @return calculated signature
     */
    public String calculateSignature(final S3SigV4SigningContext context) {
        return calculateSignature(context, new SigningPreference());
    }

    private String calculateStringToSign(S3SigV4SigningContext context, SigningPreference preference) {
        String timestamp = context.getTimestamp();
        if (StringUtils.isBlank(timestamp)) {
            throw new AuthenticationServiceException("Missing date information.");
        }
        final String canonicalRequest = calculateCanonicalRequest(context, preference);
        final String scope = String.format(SCOPE_FORMAT, context.getDate(), context.getRegion(), context.getServiceName());
        final String result = String.format(STRING_TO_SIGN_FORMAT, timestamp, scope,
                Hex.encodeHexString(Crypto.hashBySHA256(canonicalRequest)));
        logger.debug("Signature V4 auth - String to sign:\r\n{}", result);
        return result;
    }

    private String calculateCanonicalRequest(S3SigV4SigningContext context, SigningPreference preference) {
        String contentSha256 = context.getContentSHA256();
        if (StringUtils.isBlank(contentSha256)) {
            contentSha256 = UNSIGNED_PAYLOAD;
        }
        StringBuilder builder = new StringBuilder();
        builder.append(context.getMethod()).append(LINE_SEPARATOR)
                .append(getCanonicalResourceUri(context, preference)).append(LINE_SEPARATOR)
                .append(getCanonicalQuery(context)).append(LINE_SEPARATOR)
                .append(getCanonicalHeader(context, preference)).append(LINE_SEPARATOR)
                .append(getSignedHeaders(context)).append(LINE_SEPARATOR)
                .append(contentSha256);
        final String result = builder.toString();
        logger.debug("Signature V4 auth - Canonical request:\r\n{}", result);
        return result;
    }

    /**
     * Canonical resource URI is the absolute path component of the request URI, adjusted according to the context root
     * position of the signing preference.
     */
    private String getCanonicalResourceUri(S3SigV4SigningContext context, SigningPreference preference) {
        String path = getCorrectPath(context.getRequestURI());
        if (null != preference) {
            if ((SigningPreference.ContextRootPosition.NONE == preference.getContextRootPosition()
                    || SigningPreference.ContextRootPosition.ON_HOST == preference.getContextRootPosition())
                    && path.startsWith("/api/v1/s3")) {
                // The context root is not expected on the path, so drop it
                path = removeOseS3UriPrefix(path);
                // Drop bucket name from the URI path.
                String bucket = extractBucketName(context.getHeader("Host"));
                if (StringUtils.isNotEmpty(bucket) && path.startsWith("/" + bucket)) {
                    path = removeBucketPathSegment(path, bucket);
                }
            } else if (SigningPreference.ContextRootPosition.ON_PATH == preference.getContextRootPosition()
                    && !path.startsWith("/api/v1/s3")) {
                path = "/api/v1/s3" + path;
            }
        }
        return path;
    }

    private String extractBucketName(String host) {
        return host.contains(".") ? host.substring(0, host.indexOf(".")) : "";
    }

    private String removeBucketPathSegment(String path, String bucket) {
        return path.equalsIgnoreCase("/" + bucket) ? "/" : path.substring(("/" + bucket).length());
    }

    private String removeOseS3UriPrefix(String path) {
        return path.equalsIgnoreCase("/api/v1/s3") ? "/" : path.replace("/api/v1/s3", "");
    }

    private String getCorrectPath(String path) {
        return path.startsWith("/") ? path : "/" + path;
    }

    /*
     * Build the canonical query from the query parameters. Both the name and the value of each parameter are URI-encoded,
     * then the parameters are sorted by encoded name (and values by encoded value). Each name and value combination is
     * chained using the = character between the parameter name and its value, joined by the & character.
     */
    private String getCanonicalQuery(S3SigV4SigningContext context) {
        Map<String, String[]> params = context.getParameterMap();
        SortedMap<String, List<String>> sortedParamMap = new TreeMap<>();
        for (Map.Entry<String, String[]> entry : params.entrySet()) {
            String encodedParamName = urlEncode(entry.getKey(), false);
            List<String> encodedValues = new ArrayList<>();
            for (String value : entry.getValue()) {
                encodedValues.add(urlEncode(value, false));
            }
            Collections.sort(encodedValues);
            sortedParamMap.put(encodedParamName, encodedValues);
        }

        // Build the sorted query string...
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, List<String>> sortedEntry : sortedParamMap.entrySet()) {
            for (String value : sortedEntry.getValue()) {
                if (builder.length() > 0) {
                    builder.append(QUERY_PARAM_CONNECTOR);
                }
                builder.append(sortedEntry.getKey()).append(QUERY_PARAM_ASSIGN).append(value);
            }
        }

        return builder.toString();
    }

    private String getCanonicalHeader(S3SigV4SigningContext context, SigningPreference preference) {
        /*
         * To create the canonical headers list, convert all header names to lowercase and trim the header values.
         * Convert sequential whitespace in the header value to a single space. Multiple values of one header are
         * joined by commas. Only the signed headers are included.
         */
        String[] headers = context.getSignedHeaders();
        StringBuilder buffer = new StringBuilder();
        for (String head : headers) {
            Enumeration<String> values = context.getHeaders(head);
            head = head.toLowerCase();
            head = getTrimmedLowerString(head);
            buffer.append(head);
            buffer.append(":");
            if (null != values) {
                while (values.hasMoreElements()) {
                    String value = values.nextElement().trim();
                    String val = compactString(value);
                    // 'Host' header value is adjusted (port dropped, context root added) according to the signing
                    // preference.
                    val = handleHostHeader(head, preference, val);
                    buffer.append(val);
                    if (values.hasMoreElements()) {
                        buffer.append(",");
                    }
                }
            }
            buffer.append("\n");
        }
        return buffer.toString();
    }

    private String handleHostHeader(String head, SigningPreference preference, String val) {
        if ("Host".equalsIgnoreCase(head) && null != preference) {
            if (preference.ignorePort() && val.contains(":")) {
                val = val.substring(0, val.lastIndexOf(":"));
            }
            if (SigningPreference.ContextRootPosition.ON_HOST == preference.getContextRootPosition()) {
                val = val + "/api/v1/s3";
            }
        }
        return val;
    }

    /*
     * Collapse sequential whitespace in a string into a single space.
     */
    private String compactString(String source) {
        StringBuilder builder = new StringBuilder();
        boolean isPrevWhiteSpace = false;
        int length = source.length();
        for (int i = 0; i < length; i++) {
            char ch = source.charAt(i);
            if (isWhiteSpace(ch)) {
                if (!isPrevWhiteSpace) {
                    builder.append(CHAR_SPACE);
                    isPrevWhiteSpace = true;
                }
            } else {
                builder.append(ch);
                isPrevWhiteSpace = false;
            }
        }
        return builder.toString();
    }

    private boolean isWhiteSpace(char ch) {
        return ch == CHAR_SPACE || ch == CHAR_NEW_LINE || ch == CHAR_RETURN || ch == CHAR_TAB || ch == CHAR_VERTICAL_TAB
                || ch == CHAR_FORM_FEED;
    }

    private String getSignedHeaders(S3SigV4SigningContext context) {
        String[] headers = context.getSignedHeaders();
        return String.join(";", headers);
    }

    /*
     * Generate the signing key, calculated through the following steps:
     *
     * 1. kDate = HMAC-SHA256(UTF8("AWS4"+secretKey), date); 2. kRegion = HMAC-SHA256(kDate, region); 3. kService =
     * HMAC-SHA256(kRegion, service); 4. kSigning = HMAC-SHA256(kService, "aws4_request");
     *
     * return kSigning;
     */
    protected byte[] generateSigningKey(S3SigV4SigningContext context) {
        String secretKey = context.getKeyInfo().getSecretKey();
        if (StringUtils.isBlank(secretKey)) {
            throw new AuthenticationServiceException("Missing authorization token in Authorization header.");
        }
        return generateSigningKey(secretKey, context.getRegion(), context.getDate(), context.getServiceName());
    }

    private byte[] generateSigningKey(String secretKey, String region, String dateString, String serviceName) {
        final byte[] kSecret = (AWS_SIGNATURE_PREFIX + secretKey).getBytes(StandardCharsets.UTF_8);
        final byte[] kDate = Crypto.hashByHmacSHA256(dateString, kSecret);
        final byte[] kRegion = Crypto.hashByHmacSHA256(region, kDate);
        final byte[] kService = Crypto.hashByHmacSHA256(serviceName, kRegion);
        return Crypto.hashByHmacSHA256(AWS4_TERMINATOR, kService);
    }

    /*
     * Convert characters to lowercase and collapse sequential whitespace into a single space.
     */
    private String getTrimmedLowerString(String content) {
        return content.toLowerCase().replaceAll("\\s+", " ");
    }

    private String urlEncode(String value, boolean path) {
        if (value == null) {
            return "";
        }
        String encodedValue = UriHelper.encode(value);
        StringBuffer buffer = new StringBuffer(encodedValue.length());

        Matcher matcher = getEncodePattern().matcher(encodedValue);
        while (matcher.find()) {
            String replace = matcher.group(0);
            if ("*".equals(replace)) {
                replace = "%2A";
            } else if ("%7E".equals(replace)) {
                replace = "~";
            } else if (path && "%2F".equals(replace)) {
                replace = "/";
            }
            matcher.appendReplacement(buffer, replace);
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    private Pattern encodePattern;

    private Pattern getEncodePattern() {
        if (encodePattern == null) {
            StringBuilder pattern = new StringBuilder();
            pattern.append(Pattern.quote("+")).append("|").append(Pattern.quote("*")).append("|")
                    .append(Pattern.quote("%7E")).append("|").append(Pattern.quote("%2F"));
            encodePattern = Pattern.compile(pattern.toString());
        }
        return encodePattern;
    }
}
