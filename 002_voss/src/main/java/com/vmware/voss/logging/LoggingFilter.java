/*
 * Request logging filter that writes request details at debug level, with each detail switched on
 * or off by appEnv.logMessage(). Around each request it opens a tenant log context from the
 * authenticated TenantUser, if there is one. It calls TenantLogContext.end() when the request
 * finishes, whether or not a context was started.
 */
package com.vmware.voss.logging;

import com.vmware.voss.AppEnv;
import com.vmware.voss.model.TenantUser;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.AbstractRequestLoggingFilter;

/**
 * Helper class that add support for caller to log the request details.
 */
@Order(0)
@Component
public class LoggingFilter extends AbstractRequestLoggingFilter {

    private static final Logger currentLogger = LoggerFactory.getLogger(LoggingFilter.class);

    private static final int REQ_PAYLOAD_THRESHOLD = 10 * 1024;  //10KB

    @Autowired
    private AppEnv appEnv;

    @Override
    public void afterPropertiesSet() {
        // Runs after injection, so appEnv is set. All four include flags follow one switch, and
        // the logged payload is cut at 10 * 1024 = 10240 characters.
        setIncludeClientInfo( appEnv.logMessage() );
        setIncludeQueryString( appEnv.logMessage() );
        setIncludeHeaders( appEnv.logMessage() );
        setIncludePayload( appEnv.logMessage() );
        setMaxPayloadLength( REQ_PAYLOAD_THRESHOLD );
        setAfterMessagePrefix( "REQUEST DATA : " );
    }

    @Override
    protected void doFilterInternal(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, FilterChain filterChain)
            throws ServletException, IOException {
        try {
            // Started before the superclass logs its before and after messages, so both fall
            // inside the tenant context. The finally block ends the context even if the chain
            // throws.
            setTenantLogContext();
            super.doFilterInternal(httpServletRequest, httpServletResponse, filterChain);
        }
        finally {
            TenantLogContext.end();
        }
    }

    private void setTenantLogContext() {
        // No context is started when there is no authentication or its principal is not a
        // TenantUser.
        if (SecurityContextHolder.getContext().getAuthentication() != null) {
            Object obj = SecurityContextHolder.getContext().getAuthentication().getPrincipal();
            if (obj instanceof TenantUser) {
                TenantUser tenantUser = (TenantUser) obj;
                TenantLogContext.start(tenantUser.getTenant().getName());
            }
        }
    }

    @Override
    protected boolean shouldLog(HttpServletRequest request) {
        // Both conditions must hold: debug logging enabled for this class and logMessage on.
        // Otherwise the superclass skips both messages.
        return currentLogger.isDebugEnabled() && appEnv.logMessage();
    }

    @Override
    protected void beforeRequest(HttpServletRequest request, String message) {
        currentLogger.debug(message);
    }

    @Override
    protected void afterRequest(HttpServletRequest request, String message) {
        currentLogger.debug(message);
    }
}
