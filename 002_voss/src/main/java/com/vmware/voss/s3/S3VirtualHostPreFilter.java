/*
 * Sorts each request into non-S3, S3 path-style or S3 virtual-host-style traffic, then rewrites,
 * forwards or rejects it before later filters run. Path-style requests keep their URL and only
 * gain a service-domain attribute. Virtual-host requests are wrapped so the bucket moves from the
 * host name into the href, and both names are stored as attributes. Remaining S3 requests are
 * either wrapped as no-prefix path style or rejected, depending on the configured path style and
 * on whether the path is preserved. Rejections go through
 * S3VirtualHostHelper.handleInvalidRequestPath and end the chain.
 */
package com.vmware.voss.s3;

import com.google.common.base.Strings;
import com.vmware.voss.AppEnv;
import com.vmware.voss.model.internal.S3PathStyle;
import com.vmware.voss.util.S3VirtualHostHelper;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Order -1 sorts this filter ahead of those ordered 0 and 2, so they receive the request as
 * rewritten here.
 */
@Component
@Order(-1)
public class S3VirtualHostPreFilter extends OncePerRequestFilter {
    /**
     * Attribute keys for the extracted names. The virtual-host branch sets both keys; the
     * path-style branch sets only the service domain.
     */
    public static final String ATTR_NAME_BUCKET_NAME = "bucket-name";
    public static final String ATTR_NAME_SERVICE_DOMAIN = "service-domain";

    @Autowired
    AppEnv env;

    @Override
    protected void doFilterInternal(
            HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {

        if (S3VirtualHostHelper.nonS3Api(request)) {
            if (logger.isTraceEnabled()) {
                logger.trace(String.format("The request is not for S3 API. The url is %s", request.getRequestURL()));
            }
            filterChain.doFilter(request, response);
            return;
        }

        // bucket name could be null for path style endpoints
        String[] bktAndSvcDomain = S3VirtualHostHelper.extractBucketAndServiceDomain(request);

        // path routing has the highest precedence
        if (S3VirtualHostHelper.isPathS3Endpoint(request)) {
            logger.debug(String.format("Route the request as path style; the request url is %s; service domain extracted is %s",
                    request.getRequestURL(), bktAndSvcDomain[1]));
            // Index 1 holds the service domain and index 0 the bucket. The attribute is set even
            // when the request is rejected just below.
            request.setAttribute(ATTR_NAME_SERVICE_DOMAIN, bktAndSvcDomain[1]);
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("The requested url %s is for S3 path style endpoints.", request.getRequestURL()));
            }
            // Under path-style routing, a configured no-prefix style or a preserved path is
            // rejected rather than forwarded.
            if (S3PathStyle.NO_PREFIX_PATH_STYLE == S3PathStyle.getS3PathStyle(env.getS3PathStyle()) ||
                    S3VirtualHostHelper.isPreservedPath(request)) {
                S3VirtualHostHelper.handleInvalidRequestPath(request, response);
                return;
            }
            filterChain.doFilter(request, response);
            return;
        }

        // [<my-bucket-name>.]<service-domain>[:<port>]
        // e.g. my-bucket-name.s3.amazonaws.com:80
        //  or: s3.amazonaws.com
        if (!S3VirtualHostHelper.isVirtualHostS3Endpoint(request, bktAndSvcDomain)) {
            if (logger.isTraceEnabled()) {
                logger.trace(String.format("The requested url %s is not for S3 virtual host style endpoints.",
                        request.getRequestURL()));
            }

            if (S3VirtualHostHelper.isStaticResourceOrSpecialPath(request, env.getS3PathStyle())) {
                filterChain.doFilter(request, response);
                return;
            }

            // Here the opposite style triggers rejection. A request that is not virtual-host style
            // is rejected under the prefix path style or on a preserved path; otherwise it is
            // forwarded as a no-prefix path request.
            if (S3PathStyle.PREFIX_PATH_STYLE == S3PathStyle.getS3PathStyle(env.getS3PathStyle()) ||
                    S3VirtualHostHelper.isPreservedPath(request)) {
                S3VirtualHostHelper.handleInvalidRequestPath(request, response);
                return;
            }

            filterChain.doFilter(wrapRequestForNoPrefixStyle(request), response);
            return;
        }

        HttpServletRequestWrapper requestWrapper = wrapRequestForVirtualStyle(
                request, bktAndSvcDomain[0], bktAndSvcDomain[1]);
        filterChain.doFilter(requestWrapper, response);
    }

    /**
     * The href is built with a null bucket and the server name is kept unchanged, because the host
     * carried no bucket.
     */
    private HttpServletRequestWrapper wrapRequestForNoPrefixStyle(HttpServletRequest request) {
        HttpServletRequestWrapper requestWrapper = new VoseHttpRequestWrapper(request)
                .setRelativeHref(S3VirtualHostHelper.makeHref(request, null))
                .setServerName(request.getServerName());
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("The no-fix S3 path [%s] match to [%s].", request.getRequestURL(), requestWrapper.getRequestURL()));
        }
        return requestWrapper;
    }

    private HttpServletRequestWrapper wrapRequestForVirtualStyle(HttpServletRequest request, String bucketName,
                                                                 String serviceDomain) {
        // Strips the bucket and its dot from the front of the server name. For
        // "my-bucket-name.s3.amazonaws.com" the bucket is 14 characters, so substring(15) leaves
        // "s3.amazonaws.com". A null or empty bucket leaves the name as is; otherwise the name
        // must start with the bucket followed by a dot.
        HttpServletRequestWrapper requestWrapper = new VoseHttpRequestWrapper(request)
                .setRelativeHref(S3VirtualHostHelper.makeHref(request, bucketName))
                .setServerName(Strings.isNullOrEmpty(bucketName)
                        ? request.getServerName()
                        : request.getServerName().substring(bucketName.length() + 1)); // +1: 1 for .
        // Both values are stored on the wrapper so that later filters and handlers can read them
        // through the two public attribute keys.
        requestWrapper.setAttribute(ATTR_NAME_BUCKET_NAME, bucketName);
        requestWrapper.setAttribute(ATTR_NAME_SERVICE_DOMAIN, serviceDomain);
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("The extracted bucket name is %s and service domain is %s.",
                    bucketName,
                    serviceDomain));
        }
        return requestWrapper;
    }
}
