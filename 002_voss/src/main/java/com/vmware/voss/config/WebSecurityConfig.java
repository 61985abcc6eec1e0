package com.vmware.voss.config;

import com.vmware.voss.AppEnv;
import com.vmware.voss.security.S3AuthenticationEntryPoint;
import com.vmware.voss.security.S3AuthenticationFilter;
import com.vmware.voss.security.S3AuthenticationProvider;
import com.vmware.voss.security.S3SecretProvider;
import com.vmware.voss.security.VCDPreAuthenticationFilter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter;
import org.springframework.security.web.util.matcher.AndRequestMatcher;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.NegatedRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

@EnableWebSecurity
public class WebSecurityConfig {

    @Order(0)
    @Configuration
    @Import( { AppEnv.class } )
    public static class S3WebSecurityConfig extends BaseSecurityConfig {

        @Autowired
        AppEnv appEnv;

        @Autowired
        S3SecretProvider s3SecretKeyProvider;

        @Override
        protected void configure(HttpSecurity http) throws Exception {
            // Runs the shared base setup first. This chain then takes only S3 paths and puts the
            // S3 filter ahead of the pre-authenticated processing filter. It places the three
            // inherited filters after the S3 filter, and the last of them also after the VCD
            // filter.
            super.configure(http);

            // specify the urls to be protected by s3 auth
            http.requestMatcher( s3UrlRequestMatcher( ) ).
                    addFilterBefore( s3AuthFilter(), AbstractPreAuthenticatedProcessingFilter.class ).
                    addFilterAfter( vcspAuthFilter(), S3AuthenticationFilter.class ).
                    addFilterAfter(vcdAuthFilter(), S3AuthenticationFilter.class).
                    addFilterAfter(oseCertBasedAuthFilter(), VCDPreAuthenticationFilter.class);
        }

        @Bean
        S3AuthenticationFilter s3AuthFilter( ) {
            // Calls to @Bean methods inside a @Configuration class return the container's
            // singletons, so this filter uses the same provider and entry point beans. The
            // provider is wrapped in its own manager by createAuthManager.
            return new S3AuthenticationFilter(createAuthManager(s3AuthProvider( )), s3AuthEntryPoint( ), s3SecretKeyProvider, appEnv);
        }

        @Bean
        S3AuthenticationProvider s3AuthProvider( ) {
            return new S3AuthenticationProvider();
        }

        @Bean
        S3AuthenticationEntryPoint s3AuthEntryPoint( ) {
            return new S3AuthenticationEntryPoint();
        }

        private RequestMatcher s3UrlRequestMatcher() {
            return new AntPathRequestMatcher( "/api/v1/s3/**" );
        }
    }

    @Order(1)
    @Configuration
    public static class OssApiWebSecurityConfig extends BaseSecurityConfig {

        @Override
        protected void configure(HttpSecurity http) throws Exception {
            // Adds only one filter here: the VCD filter, placed after the pre-authenticated
            // processing filter.
            super.configure(http);

            // specify the urls to be protected by vcd auth
            http.requestMatcher( ossApiRequestMatcher()).
                    addFilterAfter(vcdAuthFilter(),
                            AbstractPreAuthenticatedProcessingFilter.class);
        }

        private RequestMatcher ossApiRequestMatcher() {
            //Allow pub-content download without authentication
            RequestMatcher pubUrlRequestMatcher = new AntPathRequestMatcher("/api/v1/pub-content");
            // An Ant pattern without wildcards matches exactly, so "/api/v1/pub-content/x" is
            // still protected and only that one path is let through.
            RequestMatcher nonPubUrlRequest = new NegatedRequestMatcher(pubUrlRequestMatcher);
            RequestMatcher apiRequests = new AntPathRequestMatcher("/api/v1/**");
            return new AndRequestMatcher(apiRequests, nonPubUrlRequest);
        }
    }
}
