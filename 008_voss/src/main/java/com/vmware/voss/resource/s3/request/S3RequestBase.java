/*
 * Captures the servlet request bound to the current thread on first use and derives headers, query
 * parameters, a query-free resource path and the wanted response format from it. Subclasses reach
 * the request through these helpers, so every derived value comes from one cached request. The
 * remoteSite flag is plain state that callers set.
 */
package com.vmware.voss.resource.s3.request;

import com.vmware.voss.service.impl.S3RequestUtils;
import com.vmware.voss.util.UriHelper;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Parameter;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.MediaType;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.UriComponentsBuilder;

@Hidden
public abstract class S3RequestBase {
    @Parameter(hidden = true)
    private HttpServletRequest rawRequest;

    @Parameter(hidden = true)
    protected boolean remoteSite;

    @Parameter(hidden = true)
    public HttpServletRequest getRawRequest() {
        // Spring's currentRequestAttributes throws IllegalStateException when no request is bound
        // to the calling thread, so the first call must come from a request thread. The cast
        // assumes a servlet environment.
        if (rawRequest == null) {
            RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
            this.rawRequest = ((ServletRequestAttributes) requestAttributes).getRequest();
        }
        return this.rawRequest;
    }

    public void setRemoteSite(boolean remoteSite) {
        this.remoteSite = remoteSite;
    }

    @Parameter(hidden = true)
    public boolean isRemoteSite() {
        return remoteSite;
    }


    @Parameter(hidden = true)
    public String getRequestURI() {
        return getRawRequest().getRequestURI();
    }

    @Parameter(hidden = true)
    public String getResourcePath() {
        HttpServletRequest request = getRawRequest();
        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromHttpRequest(new ServletServerHttpRequest(request));
        // Clean up query string
        Collections.list(request.getParameterNames()).forEach(name -> {
            // replaceQueryParam with only a name removes that parameter, so every query parameter
            // is dropped. Names that exist only in a form body are not in the query, so removing
            // them changes nothing.
            uriBuilder.replaceQueryParam(name);
        });
        // true marks the parts as already encoded, so build does not encode them a second time.
        String uri = uriBuilder.build(true).toUriString();
        uri = uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
        uri = UriHelper.normalizeForDomainBasedUri(uri);
        return uri;
    }

    @Parameter(hidden = true)
    public String getHeader(String headerName) {
        return getRawRequest().getHeader(headerName);
    }

    @Parameter(hidden = true)
    public String getParameter(String paramName) {
        return getRawRequest().getParameter(paramName);
    }

    @Parameter(hidden = true)
    public Map<String, String[]> getParameter() {
        return getRawRequest().getParameterMap();
    }

    public boolean requireJsonResponse() {
        // Compares by reference, so this is true only when getResponseType returns the
        // APPLICATION_JSON constant itself.
        return S3RequestUtils.getResponseType(getRawRequest()) == MediaType.APPLICATION_JSON;
    }
}
