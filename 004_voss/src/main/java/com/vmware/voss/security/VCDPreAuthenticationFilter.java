/*
 * Runs Spring Security pre-authentication only when a token is present, and sends failures
 * straight to the JSON entry point. The token is read through JwtTokenRetriever, falling back to
 * the "token" query parameter. When a token is present, the base filter authenticates with the
 * principal built here, a PreAuthenticatedAuthenticationToken wrapping the token string, which the
 * provider unwraps. Without a token, the request continues down the chain unauthenticated.
 */
package com.vmware.voss.security;

import com.google.common.base.Strings;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter;
import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;

public class VCDPreAuthenticationFilter extends AbstractPreAuthenticatedProcessingFilter {

    private final VCDAuthenticationEntryPoint authEntryPoint;

    public VCDPreAuthenticationFilter(VCDAuthenticationEntryPoint authEntryPoint) {
        this.authEntryPoint = authEntryPoint;
        // With this false, the base class rethrows a failed authentication instead of continuing
        // the chain, so the catch in doFilter reaches the entry point.
        this.setContinueFilterChainOnUnsuccessfulAuthentication(false);
    }

    protected Object getPreAuthenticatedPrincipal(HttpServletRequest request) {
        String token = this.extractToken(request);
        // The provider casts the principal to PreAuthenticatedAuthenticationToken and reads the
        // token from it, so this wrapping must stay in step with the provider.
        return new PreAuthenticatedAuthenticationToken(token, (Object) null);
    }

    protected Object getPreAuthenticatedCredentials(HttpServletRequest request) {
        return this.extractToken(request);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        String authToken = this.extractToken(httpRequest);
        // A blank token bypasses the base filter entirely, so no provider call and no cache
        // eviction happen.
        if (StringUtils.isNotBlank(authToken)) {
            try {
                super.doFilter(request, response, chain);
            } catch (AuthenticationException e) {
                authEntryPoint.commence(httpRequest, (HttpServletResponse) response, e);
            }
        } else {
            chain.doFilter(request, response);
        }
    }

    private String extractToken(HttpServletRequest request) {
        String token = JwtTokenRetriever.INSTANCE.getJwtToken(request);
        // A token found by JwtTokenRetriever wins; the query parameter is used only when that
        // result is null or empty.
        return Strings.isNullOrEmpty(token) ? request.getParameter("token") : token;
    }

}
