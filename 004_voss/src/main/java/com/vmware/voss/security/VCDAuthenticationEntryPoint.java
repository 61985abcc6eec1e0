/*
 * Turns an authentication failure into a 401 JSON error response and first evicts any cached user
 * tied to the failing token. commence logs the failure, reads the token through JwtTokenRetriever
 * and, when one is present, removes either the local-user cache entry or the remote-user entry,
 * depending on the multisite tenant header. It then fills a RestErrorBuilder, from an OssException
 * cause when there is one or else from a generic token error, and adds the exception message and
 * the request id taken from MDC. The pre-authentication filter calls commence when authentication
 * throws.
 */
package com.vmware.voss.security;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.vmware.voss.config.OssCaches;
import com.vmware.voss.error.OssException;
import com.vmware.voss.error.RestErrorBuilder;
import com.vmware.voss.factory.ObjectMapperFactory;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.logging.ExceptionLoggerHelper;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

public class VCDAuthenticationEntryPoint implements AuthenticationEntryPoint {

    private static final Logger logger = LoggerFactory.getLogger(VCDAuthenticationEntryPoint.class);

    private static final ObjectMapper mapper = ObjectMapperFactory.INSTANCE.getMapper();

    /**
     * Serves both as the error code in the body and as the key looked up in MessageBundle.
     */
    private static final String VCLOUD_TOKEN_AUTH_ERROR = "VCLOUD_TOKEN_AUTH_ERROR";

    private static final String AUTH_CONTEXT = "authContext";

    @Autowired
    VCDTokenValidator vcdTokenValidator;

    public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authenticationException)
            throws IOException {
        ExceptionLoggerHelper.log(logger, request, authenticationException);

        // first evicting the cached token
        String vCloudToken = JwtTokenRetriever.INSTANCE.getJwtToken(request);
        // Eviction needs the token as part of the cache key, so it is skipped when no token was
        // sent.
        if (!Strings.isNullOrEmpty(vCloudToken)) {
            String authContext = request.getParameter(AUTH_CONTEXT);
            String remoteTenantId = request.getHeader("X-VMWARE-VOSE-MULTISITE-TENANT");
            String tenantContext = request.getHeader("X-VMWARE-VCLOUD-TENANT-CONTEXT");
            // A blank multisite header marks a local site call, so only the local entry is
            // removed; otherwise the remote entry is removed, keyed also by tenant context and
            // remote tenant id.
            if (StringUtils.isBlank(remoteTenantId)) {
                OssCaches.getInstance()
                    .removeLocalUserByVCloudToken(vCloudToken, authContext);
            } else {
                OssCaches.getInstance()
                    .removeRemoteUserByVCloudToken(vCloudToken, tenantContext, remoteTenantId, authContext);
            }
        }

        // Generic auth error
        response.setStatus(HttpStatus.UNAUTHORIZED.value());
        response.setContentType("application/json");
        RestErrorBuilder builder = new RestErrorBuilder();
        // The provider wraps every failure with the original as cause, so a specific OssException
        // keeps its own status, code and message in the body, while the HTTP status set above
        // stays 401.
        if (authenticationException.getCause() instanceof OssException) {
            OssException ossException = (OssException)authenticationException.getCause();
            builder.status(ossException.getStatus())
                .code(ossException.getCode())
                .message(ossException.getMessage());
        } else {
            builder.status(HttpStatus.UNAUTHORIZED)
                .code(VCLOUD_TOKEN_AUTH_ERROR)
                .message(MessageBundle.INSTANCE.get(VCLOUD_TOKEN_AUTH_ERROR, new Object[]{vCloudToken}));
        }
        // The raw exception message is always added as the "cause" detail, whichever branch set
        // the code.
        builder.detail("cause", authenticationException.getMessage())
                .requestId(MDC.get("RequestId"))
                .verbose(true);
        // The body is written last because the status and content type must be set before the
        // output stream is used.
        mapper.writeValue(response.getOutputStream(), builder.build());
    }
}
