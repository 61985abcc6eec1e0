/*
 * Copies the per-request id stored in the MDC under "RequestId" into an x-amz-request-id response
 * header, for S3 API paths only.
 */
package com.vmware.voss.resource;

import com.vmware.voss.util.StringHelper;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.MDC;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class RequestIdHeaderFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException
    {
        // Added before the chain runs so the header is set before any response content is written.
        response.addHeader("x-amz-request-id", MDC.get("RequestId"));
        filterChain.doFilter(request, response);
    }

    /*
     * Use the same path string used by S3 API.
     */
    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) throws ServletException {
        String path = request.getServletPath();
        // Returning true skips the filter, so the header is added only when
        // StringHelper.startWithIgnoreCase reports that the servlet path starts with "/api/v1/s3".
        return !StringHelper.startWithIgnoreCase(path, "/api/v1/s3");
    }

}
