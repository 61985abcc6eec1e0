package com.vmware.voss.model.s3;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.cors.CorsConfiguration;

/**
 * A Spring CORS configuration that also understands the S3 wildcard form of allowed origins and
 * allowed headers: one '*' anywhere in the value matches any run of characters, so
 * "https://*.example.com" allows "https://app.example.com" and "x-amz-*" allows "x-amz-date".
 * Matching ignores case, like the exact matching of the parent class. A lone "*" keeps the
 * parent's meaning.
 */
public class OseCorsConfiguration extends CorsConfiguration {

    private static final char WILDCARD = '*';

    /**
     * Tries the parent's exact and pattern matching first. When that fails, the request origin,
     * without a trailing slash, is matched against the allowed origins that contain a wildcard,
     * and the request origin is returned as given on a match.
     */
    @Override
    public String checkOrigin(String requestOrigin) {
        String result = super.checkOrigin(requestOrigin);
        if (result != null || !StringUtils.hasText(requestOrigin) || CollectionUtils.isEmpty(getAllowedOrigins())) {
            return result;
        }
        String origin = requestOrigin.endsWith("/") ? requestOrigin.substring(0, requestOrigin.length() - 1)
                : requestOrigin;
        for (String allowedOrigin : getAllowedOrigins()) {
            if (allowedOrigin.indexOf(WILDCARD) >= 0 && matches(allowedOrigin, origin)) {
                return requestOrigin;
            }
        }
        return null;
    }

    /**
     * Falls back to the parent unless some allowed header holds a wildcard without being a lone
     * "*". Otherwise each non-blank request header, trimmed, is kept when it matches an allowed
     * header, and null is returned when none matches.
     */
    @Override
    public List<String> checkHeaders(List<String> requestHeaders) {
        List<String> allowedHeaders = getAllowedHeaders();
        if (CollectionUtils.isEmpty(requestHeaders) || CollectionUtils.isEmpty(allowedHeaders)
                || allowedHeaders.contains(ALL)
                || allowedHeaders.stream().noneMatch(header -> header.indexOf(WILDCARD) >= 0)) {
            return super.checkHeaders(requestHeaders);
        }
        List<String> result = new ArrayList<>(requestHeaders.size());
        for (String requestHeader : requestHeaders) {
            if (StringUtils.hasText(requestHeader)) {
                String header = requestHeader.trim();
                if (allowedHeaders.stream().anyMatch(allowedHeader -> matches(allowedHeader, header))) {
                    result.add(header);
                }
            }
        }
        return result.isEmpty() ? null : result;
    }

    /**
     * Case-insensitive match where the first '*' of the pattern stands for any characters. Text
     * after it, including any further '*', must match literally at the end of the value.
     */
    private static boolean matches(String pattern, String value) {
        int wildcard = pattern.indexOf(WILDCARD);
        if (wildcard < 0) {
            return pattern.equalsIgnoreCase(value);
        }
        String prefix = pattern.substring(0, wildcard);
        String suffix = pattern.substring(wildcard + 1);
        return value.length() >= prefix.length() + suffix.length()
                && value.regionMatches(true, 0, prefix, 0, prefix.length())
                && value.regionMatches(true, value.length() - suffix.length(), suffix, 0, suffix.length());
    }
}
