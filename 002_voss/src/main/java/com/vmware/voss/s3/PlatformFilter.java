/*
 * Runs the rest of the filter chain inside a platform context. PlatformContextCustomizer sets the
 * context up before the chain runs, and ContextHolder clears it afterwards.
 */
package com.vmware.voss.s3;

import com.vmware.voss.config.ContextHolder;
import com.vmware.voss.service.PlatformContextCustomizer;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
@Order(0)
public class PlatformFilter extends OncePerRequestFilter {

    public static final String HEADER_SERVICE_DOMAIN = "X-VMWARE-VOSE-SERVICE-DOMAIN";

    @Autowired
    PlatformContextCustomizer platformContextCustomizer;

    @Override
    protected void doFilterInternal(
            HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        try {
            // set up the platform context before the rest of the chain runs
            platformContextCustomizer.customize();
            filterChain.doFilter(request, response);
        } finally {
            // Clearing happens in finally, so the context is removed even when the chain throws
            // and never outlives this request's handling.
            ContextHolder.clearPlatformContext();
        }
    }
}
