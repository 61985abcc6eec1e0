package com.vmware.voss.security;

import com.vmware.voss.constant.Headers;
import com.vmware.voss.util.StringHelper;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * Takes the VCD JWT from an incoming request.
 */
public enum JwtTokenRetriever {

    INSTANCE;

    private static final String BEARER_PREFIX = "Bearer ";

    /**
     * The token of an "Authorization: Bearer ..." header, or else the value of the "jwt" header
     * sent by the console. Other Authorization schemes, such as S3 signatures or Basic, give no
     * token. Returns null when there is none.
     */
    public String getJwtToken(HttpServletRequest request) {
        String authorization = request.getHeader(Headers.AUTHORIZATION);
        if (StringHelper.startWithIgnoreCase(authorization, BEARER_PREFIX)) {
            String token = authorization.substring(BEARER_PREFIX.length()).trim();
            if (StringUtils.isNotEmpty(token)) {
                return token;
            }
        }
        String jwt = request.getHeader(Headers.JWT);
        return StringUtils.isNotBlank(jwt) ? jwt.trim() : null;
    }
}
