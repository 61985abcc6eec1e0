/*
 * Static request classification for an S3 endpoint that accepts both path-style requests
 * (/api/v1/s3/...) and virtual-host-style requests (bucket.s3-label.domain).
 * extractBucketAndServiceDomain splits the server name into a bucket and a service-domain label.
 * isVirtualHostS3Endpoint takes that pair to decide the style, and makeHref rewrites such a
 * request into its path-style URI. Other predicates recognize management APIs, static or special
 * paths and preserved paths, and handleInvalidRequestPath writes a JSON 400 response.
 */
package com.vmware.voss.util;

import com.google.common.base.Strings;
import com.vmware.voss.error.RestErrorBuilder;
import com.vmware.voss.factory.ObjectMapperFactory;
import com.vmware.voss.i18n.MessageBundle;
import com.vmware.voss.model.RestError;
import com.vmware.voss.model.internal.S3PathStyle;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.MDC;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;

public class S3VirtualHostHelper {

    private static final String TASK_API_PREFIX = "/api/v1/tasks";

    private static final String REGEX_GROUP_BUCKET = "bucket";
    private static final String REGEX_GROUP_MID_SVC_DOMAIN = "midSvcDomain";
    private static final String REGEX_GROUP_BEGINNING_SVC_DOMAIN = "beginningSvcDomain";
    /**
     * The pattern has two alternatives. The first takes as bucket the host part before a ".s3"
     * label, made of word characters, dots and hyphens and not ending in a dot, then a label
     * starting "s3" or "s3-", then at least one more domain part. The second matches hosts that
     * begin with that label and have no bucket. mybucket.s3-east.host.net gives bucket mybucket
     * and label s3-east, while s3.host.net matches only the second alternative.
     */
    private static final String REGEX_BKT_AND_SERVICE_DOMAIN =
            String.format("(?<%s>^[\\w.-]*(?<!\\.))(?=\\.s3)\\.(?<%s>s3-?[\\w-]*)\\.[\\w.-]+$|(?<%s>^s3-?[\\w-]*)\\.[\\w.-]+$",
                    REGEX_GROUP_BUCKET, REGEX_GROUP_MID_SVC_DOMAIN, REGEX_GROUP_BEGINNING_SVC_DOMAIN);
    // The pattern is pre-compiled here to avoid compiling it on every request.
    private static final Pattern REGEX_PATTERN_BKT_AND_SERVICE_DOMAIN = Pattern.compile(REGEX_BKT_AND_SERVICE_DOMAIN);

    public static final String PRESERVED_I18N_PREFIX = "/i18n";
    public static final String PRESERVED_PORTAL_PREFIX = "/portal";

    public static final String SPECIAL_PATH_SWAGGER = "/docs/swagger-ui";
    public static final String SPECIAL_PATH_API_DOCS = "/v3/api-docs";
    public static final String SPECIAL_PATH_LOGOUT = "/api/v1/logout";

    public static final Set<String> preservedPathSet = new HashSet<>();

    static {
        preservedPathSet.addAll(Arrays.asList(PRESERVED_I18N_PREFIX, PRESERVED_PORTAL_PREFIX,
                "/api/v1/s3" + SPECIAL_PATH_LOGOUT, "/api/v1/s3" + PRESERVED_PORTAL_PREFIX,
                "/api/v1/s3" + PRESERVED_I18N_PREFIX, "/api/v1/s3" + SPECIAL_PATH_SWAGGER + "/"));
    }

    public static final String ERROR_UNSUPPORTED_REQUEST_PATH = "ERROR_UNSUPPORTED_REQUEST_PATH";

    private S3VirtualHostHelper() {
    }

    public static boolean isVoseHost(HttpServletRequest request, String voseHost, String dotVoseHost) {
        String serverName = request.getServerName();
        // With voseHost "h" and dotVoseHost ".h", host "h" and "x.h" match but "xh" does not.
        return serverName.equals(voseHost) || serverName.endsWith(dotVoseHost);
    }

    public static boolean nonS3Api(HttpServletRequest request) {
        String relativeUri = request.getRequestURI();
        // /api/v1/s3 is not among these prefixes.
        return relativeUri.startsWith("/api/v1/admin")
                || relativeUri.startsWith(TASK_API_PREFIX)
                || relativeUri.startsWith("/api/v1/core")
                || relativeUri.startsWith("/api/v1/internal")
                || relativeUri.startsWith("/api/v1/vcd-ext")
                || relativeUri.startsWith("/api/v1/vcd-proxy")
                || relativeUri.startsWith("/api/v1/k8s");
    }

    // for now, if the request path contains the s3 Api prefix(/api/v1/s3), it is the path style s3 endpoint
    public static boolean isPathS3Endpoint(HttpServletRequest request) {
        return request.getRequestURI().contains("/api/v1/s3");
    }

    public static boolean isStaticResourceOrSpecialPath(HttpServletRequest request, String pathStyle) {
        String relativeUri = request.getRequestURI();
        // The portal, i18n, swagger and api-docs prefixes need a trailing slash, so /portalx does
        // not match. Logout is compared without case. Because && binds tighter than ||, the root
        // "/" counts only under the prefix path style.
        return relativeUri.startsWith(PRESERVED_PORTAL_PREFIX + "/") || relativeUri.startsWith(PRESERVED_I18N_PREFIX + "/")
                || relativeUri.startsWith(SPECIAL_PATH_SWAGGER + "/") || relativeUri.startsWith(SPECIAL_PATH_API_DOCS + "/")
                || relativeUri.equals(SPECIAL_PATH_SWAGGER + ".html") || relativeUri.equals(SPECIAL_PATH_API_DOCS)
                || relativeUri.equalsIgnoreCase(SPECIAL_PATH_LOGOUT)
                || S3PathStyle.PREFIX_PATH_STYLE == S3PathStyle.getS3PathStyle(pathStyle) && relativeUri.equalsIgnoreCase("/");
    }

    public static boolean isPreservedPath(HttpServletRequest request) {
        // The lookup is exact after lowercasing, so /i18n matches but /i18n/x does not.
        // Locale.ENGLISH keeps lowercasing independent of the default locale, for example the
        // Turkish dotless i.
        return preservedPathSet.contains(request.getRequestURI().toLowerCase(Locale.ENGLISH));
    }

    // to distinguish the virtual host style s3 request from the other rest API requests or internal API requests
    public static boolean isVirtualHostS3Endpoint(HttpServletRequest request, String[] bktAndSvcDomain) {
        // bktAndSvcDomain is the [bucket, service domain] pair from extractBucketAndServiceDomain.
        // A service domain is required, and the bucket may be null or empty only for the root URI.
        // s3.host.net with URI / qualifies; with /x it does not.
        return !isPathS3Endpoint(request) && !Strings.isNullOrEmpty(bktAndSvcDomain[1]) &&
                (!Strings.isNullOrEmpty(bktAndSvcDomain[0]) || request.getRequestURI().equals("/"));
    }

    public static String[] extractBucketAndServiceDomain(HttpServletRequest request) {
        // A group that took no part in the match returns null. So the bucket element is null when
        // the host begins with the s3 label, and both elements are "" when nothing matches. On a
        // match the service domain always holds at least "s3".
        Matcher matcher = REGEX_PATTERN_BKT_AND_SERVICE_DOMAIN.matcher(request.getServerName());
        String bktName = "";
        String svcDomain = "";
        if (matcher.find()) {
            bktName = matcher.group(REGEX_GROUP_BUCKET);
            svcDomain = matcher.group(REGEX_GROUP_MID_SVC_DOMAIN);
            if (!Strings.isNullOrEmpty(matcher.group(REGEX_GROUP_BEGINNING_SVC_DOMAIN))) {
                svcDomain = matcher.group(REGEX_GROUP_BEGINNING_SVC_DOMAIN);
            }
        }
        return new String[]{bktName, svcDomain};
    }

    /**
     * Bucket b with URI /key gives /api/v1/s3/b/key. The root URI "/" is dropped, giving
     * /api/v1/s3/b. A null or empty bucket gives /api/v1/s3/key.
     */
    public static String makeHref(HttpServletRequest request, String bucketName) {
        UrlAppender urlAppender = new UrlAppender();
        urlAppender.append("/api/v1/s3")
                .appendIf(!Strings.isNullOrEmpty(bucketName), "/", bucketName)
                .appendIf(request.getRequestURI().length() > 1, request.getRequestURI());
        return urlAppender.toString();
    }

    public static void handleInvalidRequestPath(HttpServletRequest request, HttpServletResponse response) throws IOException {
        RestError error = new RestErrorBuilder()
                .status(HttpStatus.BAD_REQUEST)
                .code(ERROR_UNSUPPORTED_REQUEST_PATH)
                .message(MessageBundle.INSTANCE.get(ERROR_UNSUPPORTED_REQUEST_PATH))
                .resource(request)
                .requestId(MDC.get("RequestId"))
                .verbose(true)
                .build();
        // The body is always JSON with status 400, whatever response type the request prefers, and
        // verbose details are enabled.
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.setStatus(400);
        response.getWriter().write(ObjectMapperFactory.INSTANCE.getMapper().writeValueAsString(error));
    }

    /**
     * A small fluent wrapper over StringBuilder. appendIf appends all its arguments in order only
     * when the condition holds, but Java evaluates those arguments before the call even when they
     * are skipped.
     */
    private static class UrlAppender {
        private StringBuilder stringBuilder;

        public UrlAppender() {
            this.stringBuilder = new StringBuilder();
        }

        public UrlAppender appendIf(boolean condition, String... strs) {
            if (condition) {
                for (String s : strs) {
                    stringBuilder.append(s);
                }
            }
            return this;
        }

        public UrlAppender append(String str) {
            this.stringBuilder.append(str);
            return this;
        }

        @Override
        public String toString() {
            return this.stringBuilder.toString();
        }
    }
}
