/*
 * A Spring CorsFilter subclass that checks each cross-origin request against a configuration
 * chosen by URI prefix. Paths outside /api/v1 get a wildcard-origin configuration. Other /api/v1
 * paths outside /api/v1/s3 get the configured API origins plus the VCD endpoint. S3 API paths
 * first try the global allow list and then, for virtual-host requests, the bucket's own CORS
 * rules. A failed check, or an OssException raised further down the chain, is written as a 403 by
 * CorsErrorEntryPoint, and preflight requests stop here without reaching the rest of the chain.
 */
package com.vmware.voss.security;

import com.vmware.voss.AppEnv;
import com.vmware.voss.constant.Headers;
import com.vmware.voss.error.ForbiddenException;
import com.vmware.voss.error.OssException;
import com.vmware.voss.model.GlobalCors;
import com.vmware.voss.model.s3.OseCorsConfiguration;
import com.vmware.voss.service.impl.BucketCorsService;
import com.vmware.voss.service.impl.GlobalCorsHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.web.cors.CorsConfigurationSource;
import org.springframework.web.cors.CorsProcessor;
import org.springframework.web.cors.CorsUtils;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;
import org.springframework.web.filter.CorsFilter;

public class OseCorsFilter extends CorsFilter {

    public static final List<String> CORS_ALLOWED_METHODS = Arrays.asList(
            HttpMethod.HEAD.name(),
            HttpMethod.GET.name(),
            HttpMethod.POST.name(),
            HttpMethod.PUT.name(),
            HttpMethod.PATCH.name(),
            HttpMethod.OPTIONS.name(),
            HttpMethod.DELETE.name()
    );

    private static final String INVALID_CORS_REQUEST = "INVALID_CORS_REQUEST";

    private static final String DEFAULT_HTTPS_PORT = ":443";

    @Autowired
    private CorsProcessor corsProcessor;

    @Autowired
    private BucketCorsService bucketCorsService;

    @Autowired
    private GlobalCorsHandler globalCorsHandler;

    @Autowired
    protected AppEnv appEnv;

    private OseCorsConfiguration wildcardCorsConf;

    /**
     * The parent gets an empty UrlBasedCorsConfigurationSource. The overridden doFilterInternal
     * never reads it and calls the injected CorsProcessor directly.
     */
    public OseCorsFilter() {
        this(new UrlBasedCorsConfigurationSource());
    }

    private OseCorsFilter(CorsConfigurationSource configSource) {
        super(configSource);
    }

    public void setCorsProcessor(CorsProcessor corsProcessor) {
        this.corsProcessor = corsProcessor;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        try {
            // Only requests that CorsUtils treats as CORS requests are checked; a rejected one
            // becomes a ForbiddenException.
            if (CorsUtils.isCorsRequest(request) && !passCors(request, response)) {
                throw new ForbiddenException(INVALID_CORS_REQUEST);
            }
            if (CorsUtils.isPreFlightRequest(request)) {
                // Preflight request doesn't need the rest of the interceptors, just processed here and ignore.
                return;
            }
            filterChain.doFilter(request, response);
        } catch (OssException e) {
            // Every OssException raised inside the try, from this check or from later filters and
            // handlers, is written as a 403 CORS error instead of propagating.
            new CorsErrorEntryPoint().commence(request, response, e);
        }
    }

    /**
     * Prefix checks run from broad to narrow. /static/x takes the wildcard branch, /api/v1/admin/x
     * takes the API-origins branch, and only /api/v1/s3 paths reach the last line. There, bucket
     * rules are consulted only when the global check fails and the request carries a service
     * domain.
     */
    private boolean passCors(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (isNotApiRequest(request)) {
            return corsProcessor.processRequest(getWildcardCorsConf(), request, response);
        } else if (isNotS3ApiRequest(request)) {
            return corsProcessor.processRequest(toFilterUsedCors(getApiAllowedOrigins()), request, response);
        }

        return passGlobalCors(request, response) || (isVirtualHostStyle(request) && passBucketCors(request, response));
    }

    private boolean passGlobalCors(HttpServletRequest request, HttpServletResponse response) throws IOException {
        GlobalCors globalCors = globalCorsHandler.getGlobalCors();
        // The VCD endpoint is always allowed. The global allow list is added only when its flag is
        // exactly TRUE, so a null flag counts as disabled. VCD-specific origins are always
        // appended.
        List<String> allowList = new ArrayList<>(Collections.singleton(appEnv.getVcdEndpoint()));
        if (Boolean.TRUE.equals(globalCors.getEnabled())) {
            allowList.addAll(globalCors.getAllowList());
        }
        allowList.addAll(globalCorsHandler.getVcdsCorsConfig());
        return corsProcessor.processRequest(toFilterUsedCors(allowList), request, response);
    }

    private boolean passBucketCors(HttpServletRequest request, HttpServletResponse response) {
        // The bucket-name and service-domain attributes come from the request, so whatever sets
        // them has to run before this filter.
        String bucketName = (String) request.getAttribute("bucket-name");
        List<OseCorsConfiguration> corsConfigurations = bucketCorsService.getFilterUsedCors(bucketName);
        // anyMatch stops at the first rule that accepts the request. Credentials are allowed
        // unless the rule's origins contain "*" (null origins count as allowed), and the flag is
        // set on the returned configuration object itself. IOException is checked and a lambda
        // cannot throw it, so it is wrapped in an unchecked OssException, which doFilterInternal
        // turns into a 403.
        return corsConfigurations.stream().anyMatch(c -> {
            try {
                List<String> allowedOrigins = c.getAllowedOrigins();
                c.setAllowCredentials(allowedOrigins == null || !allowedOrigins.contains("*"));
                return corsProcessor.processRequest(c, request, response);
            } catch (IOException e) {
                throw new OssException(e, HttpStatus.FORBIDDEN, INVALID_CORS_REQUEST);
            }
        });
    }

    private boolean isVirtualHostStyle(HttpServletRequest request) {
        return StringUtils.isNotBlank((String) request.getAttribute("service-domain"));
    }

    private OseCorsConfiguration getWildcardCorsConf() {
        // Built on first use and then reused. It is the only configuration that accepts any
        // origin, and it turns credentials off.
        if (wildcardCorsConf == null) {
            OseCorsConfiguration configuration = toFilterUsedCors(Collections.singletonList("*"));
            configuration.setAllowCredentials(false);
            wildcardCorsConf = configuration;
        }
        return wildcardCorsConf;
    }

    /**
     * Every configuration built by the filter starts with credentials allowed, the fixed method
     * list, the header lists from Headers and the default max age from AppEnv. Callers vary only
     * the origins and, in the wildcard case, the credentials flag.
     */
    private OseCorsConfiguration toFilterUsedCors(List<String> allowList) {
        OseCorsConfiguration configuration = new OseCorsConfiguration();
        configuration.setAllowedOrigins(allowList);
        configuration.setAllowCredentials(true);
        configuration.setAllowedMethods(CORS_ALLOWED_METHODS);
        configuration.setAllowedHeaders(Arrays.asList(Headers.CORS_ALLOWED_HEADERS));
        configuration.setExposedHeaders(Arrays.asList(Headers.CORS_EXPOSED_HEADERS));
        configuration.setMaxAge((long) appEnv.getCorsRuleDefaultMaxAge());
        return configuration;
    }

    private List<String> getApiAllowedOrigins() {
        List<String> apiAllowedOrigins = appEnv.getApiAllowedOrigins();
        apiAllowedOrigins.add(appEnv.getVcdEndpoint());
        if (appEnv.getVcdEndpoint().contains(DEFAULT_HTTPS_PORT)) {
            apiAllowedOrigins.add(appEnv.getVcdEndpoint().replaceFirst(DEFAULT_HTTPS_PORT, StringUtils.EMPTY));
        } else {
            apiAllowedOrigins.add(StringUtils.join(appEnv.getVcdEndpoint(), DEFAULT_HTTPS_PORT));
        }
        apiAllowedOrigins.addAll(globalCorsHandler.getVcdsCorsConfig());
        return apiAllowedOrigins;
    }

    private boolean isNotApiRequest(HttpServletRequest request) {
        return !request.getRequestURI().startsWith("/api/v1");
    }

    private boolean isNotS3ApiRequest(HttpServletRequest request) {
        return !request.getRequestURI().startsWith("/api/v1/s3");
    }
}
