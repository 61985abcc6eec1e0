/*
 * Provides the shared Spring Security setup for concrete subclasses: a stateless HTTP policy with
 * a logout URL, a CORS filter bound to a custom processor, a firewall that accepts extra path
 * characters, and three authentication chains. Each chain (vCSP basic, VCD pre-authentication and
 * certificate based) is built from a filter, an entry point and a provider. createAuthManager
 * wraps each provider in a manager of its own.
 */
package com.vmware.voss.config;

import com.vmware.voss.AppEnv;
import com.vmware.voss.error.OssException;
import com.vmware.voss.security.OseCertBasedAuthFilter;
import com.vmware.voss.security.OseCertBasedAuthProvider;
import com.vmware.voss.security.OseCertBasedEntryPoint;
import com.vmware.voss.security.OseCorsFilter;
import com.vmware.voss.security.VCDAuthenticationDetailsSource;
import com.vmware.voss.security.VCDAuthenticationEntryPoint;
import com.vmware.voss.security.VCDAuthenticationProvider;
import com.vmware.voss.security.VCDPreAuthenticationFilter;
import com.vmware.voss.security.VcspBasicAuthenticationEntryPoint;
import com.vmware.voss.security.VcspBasicAuthenticationFilter;
import com.vmware.voss.security.VcspBasicAuthenticationProvider;
import com.vmware.voss.security.VoseHttpFirewall;
import com.vmware.voss.service.impl.GlobalCorsHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.config.annotation.ObjectPostProcessor;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.logout.HttpStatusReturningLogoutSuccessHandler;
import org.springframework.security.web.firewall.HttpFirewall;
import org.springframework.web.cors.CorsProcessor;
import org.springframework.web.cors.DefaultCorsProcessor;
import org.springframework.web.filter.CorsFilter;

public abstract class BaseSecurityConfig extends WebSecurityConfigurerAdapter {
	@Autowired
	AppEnv env;

	@Autowired
	GlobalCorsHandler globalCorsHandler;

	/**
	 * A subclass that overrides this without calling super loses the session, header, CORS, CSRF
	 * and logout settings below.
	 */
	@Override
	protected void configure(HttpSecurity http) throws Exception {
		// STATELESS stops Spring Security from creating or reading an HTTP session for the
		// security context, so each request must authenticate again through a filter. Framing is
		// limited to the same origin, and Security's no-cache headers are left out. cors() picks
		// up the bean named corsFilter, and CSRF tokens are not required. A request to
		// /api/v1/logout clears the authentication and is answered with status 200 instead of a
		// redirect.
		http
				.sessionManagement()
					.sessionCreationPolicy(SessionCreationPolicy.STATELESS)
					.and()
				.headers()
					.frameOptions()
						.sameOrigin()
					.cacheControl()
						.disable()
						.and()
				.cors()
					.and()
				.csrf()
					.disable()
				.logout()
					.logoutUrl("/api/v1/logout")
					.logoutSuccessHandler(new HttpStatusReturningLogoutSuccessHandler(HttpStatus.OK))
					.invalidateHttpSession(true)
					.clearAuthentication(true);
        // Let threads spawned from a request thread inherit its security context
        SecurityContextHolder.setStrategyName(SecurityContextHolder.MODE_INHERITABLETHREADLOCAL);
	}

	@Bean
	CorsFilter corsFilter() {
		CorsFilter filter = new OseCorsFilter();
		// Swaps in the corsProcessor bean, so the filter uses that processor's overridden
		// rejection step.
		filter.setCorsProcessor(corsProcessor());
		return filter;
	}

	@Bean
	CorsProcessor corsProcessor() {
		return new DefaultCorsProcessor() {
			// Overrides rejectRequest with an empty body, so when a CORS check fails the processor
			// writes neither the default 403 status nor an error body.
			@Override
			protected void rejectRequest(ServerHttpResponse response) {
			}
		};
	}

	@Bean
	public HttpFirewall voseHttpFireWall() {
		VoseHttpFirewall firewall = new VoseHttpFirewall();
		// Each setter opts the firewall in to one kind of path content: URL-encoded percent signs,
		// semicolons, URL-encoded slashes and backslashes.
		firewall.setAllowUrlEncodedPercent(true);
		firewall.setAllowSemicolon(true);
		firewall.setAllowUrlEncodedSlash(true);
		firewall.setAllowBackSlash(true);
		return firewall;
	}

	// Auth filter for vCSP tenant portal
	@Bean
	VcspBasicAuthenticationFilter vcspAuthFilter() {
		return new VcspBasicAuthenticationFilter(createAuthManager(vcspAuthProvider()), vcspAuthEntryPoint());
	}

	// Auth filter entry point for vCSP tenant portal
	@Bean
	AuthenticationEntryPoint vcspAuthEntryPoint() {
		return new VcspBasicAuthenticationEntryPoint();
	}

	@Bean
	AuthenticationProvider vcspAuthProvider() {
		return new VcspBasicAuthenticationProvider();
	}


	// Auth filter for VCD self-service.
	@Bean
	VCDPreAuthenticationFilter vcdAuthFilter() {
		VCDPreAuthenticationFilter authFilter =
				new VCDPreAuthenticationFilter(vcdAuthEntryPoint());
		// Unlike the other two filters, this one receives its manager and details source through
		// setters after construction. The details source builds, from the HTTP request, the
		// details object attached to each authentication request.
		authFilter.setAuthenticationManager(createAuthManager(vcdAuthProvider()));
		authFilter.setAuthenticationDetailsSource(vcdAuthDetailsSource());
		return authFilter;
	}

	@Bean
	VCDAuthenticationProvider vcdAuthProvider() {
		return new VCDAuthenticationProvider();
	}

	@Bean
	VCDAuthenticationDetailsSource vcdAuthDetailsSource() {
		return new VCDAuthenticationDetailsSource();
	}

	// Auth filter entry point for VCD self-service
	@Bean
	VCDAuthenticationEntryPoint vcdAuthEntryPoint() {
		return new VCDAuthenticationEntryPoint();
	}

	// Certificate based auth filter
	@Bean
	OseCertBasedAuthFilter oseCertBasedAuthFilter() {
		return new OseCertBasedAuthFilter(createAuthManager(oseCertBasedAuthProvider()), oseCertBasedEntryPoint());
	}

	// Certificate based auth provider
	@Bean
	OseCertBasedAuthProvider oseCertBasedAuthProvider() {
		return new OseCertBasedAuthProvider();
	}

	// Certificate based auth entry point
	@Bean
	OseCertBasedEntryPoint oseCertBasedEntryPoint() {
		return new OseCertBasedEntryPoint();
	}

	/**
	 * Builds a standalone manager holding only the given provider, using the context's
	 * ObjectPostProcessor so the manager gets the same post-processing as Spring Security's own
	 * objects. Because each filter gets its own manager, a failed VCD login is never tried against
	 * the vCSP or certificate provider. Any exception, including a missing ObjectPostProcessor
	 * bean, becomes an OssException with status 500 and key ERROR_CREATING_AUTH_FILTER, which
	 * stops creation of the filter bean.
	 */
	protected AuthenticationManager createAuthManager(AuthenticationProvider authProvider) {
		try {
			ObjectPostProcessor<Object> objectPostProcessor = getApplicationContext().getBean(ObjectPostProcessor.class);
			AuthenticationManagerBuilder authenticationBuilder = new AuthenticationManagerBuilder(objectPostProcessor);
			authenticationBuilder.authenticationProvider(authProvider);
			return authenticationBuilder.build();
		} catch (Exception ex) {
			throw new OssException(HttpStatus.INTERNAL_SERVER_ERROR, "ERROR_CREATING_AUTH_FILTER");
		}
	}
}
