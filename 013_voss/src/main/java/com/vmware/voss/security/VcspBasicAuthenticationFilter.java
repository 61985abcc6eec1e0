/*
 * Limits Spring's Basic authentication filter to catalog file requests. Credentials are processed
 * only when a Basic Authorization header is present and the URI matches the catalog path;
 * otherwise the request passes on untouched. A request already authenticated earlier in the chain
 * skips the filter entirely.
 */
package com.vmware.voss.security;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;

public class VcspBasicAuthenticationFilter extends BasicAuthenticationFilter {
	/**
	 * Matches, for example, /s3/lib/item.ova: "/s3/", at least one character, a slash, then a name
	 * ending in a listed extension. find() allows a prefix before /s3, and $ pins the extension to
	 * the end.
	 */
	private static final Pattern CATALOG_URI_PATH = Pattern.compile("/s3/.+/.+\\.(json|vmdk|ova|ovf|mf|iso)$");

	public VcspBasicAuthenticationFilter(AuthenticationManager authenticationManager,
			AuthenticationEntryPoint authenticationEntryPoint) {
		super(authenticationManager, authenticationEntryPoint);
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		if (auth != null) {
			chain.doFilter(request, response);
			return;
		}

		if (requireAuthentication(request)) {
			super.doFilterInternal(request, response, chain);
		}
		else {
			chain.doFilter(request, response);
		}
	}

	private boolean requireAuthentication(HttpServletRequest request){
		String header = request.getHeader(HttpHeaders.AUTHORIZATION);
		// The check is case-sensitive and needs the trailing space, so "basic x" or a bare "Basic"
		// header is passed on without authentication here.
		boolean basicAuth = header != null && header.startsWith("Basic ");
		boolean catalogReq = CATALOG_URI_PATH.matcher(request.getRequestURI()).find();
		return basicAuth && catalogReq;

	}
}
