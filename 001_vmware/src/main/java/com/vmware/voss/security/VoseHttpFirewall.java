package com.vmware.voss.security;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.security.web.firewall.FirewalledRequest;
import org.springframework.security.web.firewall.RequestRejectedException;
import org.springframework.security.web.firewall.StrictHttpFirewall;

/**
 * StrictHttpFirewall that lets S3 object keys through the path checks. Object keys are read from
 * the raw request path, and keys such as "a//b", "dir/./x" or "../x" are valid S3 keys, while the
 * parent firewall rejects every path that is not normalized. For requests under /api/v1/s3/ the
 * parent checks therefore see the path with empty and dot segments neutralized; the request passed
 * on keeps its real path. All other checks, and all other requests, are those of the parent.
 */
public class VoseHttpFirewall extends StrictHttpFirewall {

    private static final String S3_API_PREFIX = "/api/v1/s3/";

    private static final Pattern REPEATED_SLASHES = Pattern.compile("/{2,}");

    private static final Pattern DOT_SEGMENT = Pattern.compile("(?<=/)\\.{1,2}(?=/|$)");

    @Override
    public FirewalledRequest getFirewalledRequest(HttpServletRequest request) throws RequestRejectedException {
        String requestUri = request.getRequestURI();
        if (requestUri == null || !requestUri.startsWith(S3_API_PREFIX)) {
            return super.getFirewalledRequest(request);
        }
        ObjectKeyPathRequest keyPathRequest = new ObjectKeyPathRequest(request);
        FirewalledRequest firewalledRequest = super.getFirewalledRequest(keyPathRequest);
        // From here on the wrapper shows the real path again.
        keyPathRequest.checked = true;
        return firewalledRequest;
    }

    /**
     * Shows neutralized paths while the parent checks run.
     */
    private static class ObjectKeyPathRequest extends HttpServletRequestWrapper {

        private boolean checked;

        ObjectKeyPathRequest(HttpServletRequest request) {
            super(request);
        }

        @Override
        public String getRequestURI() {
            return checked ? super.getRequestURI() : neutralize(super.getRequestURI());
        }

        @Override
        public String getServletPath() {
            return checked ? super.getServletPath() : neutralize(super.getServletPath());
        }

        @Override
        public String getPathInfo() {
            return checked ? super.getPathInfo() : neutralize(super.getPathInfo());
        }

        /**
         * "/api/v1/s3/b//./x/.." becomes "/api/v1/s3/b/_/x/_".
         */
        private static String neutralize(String path) {
            if (path == null) {
                return null;
            }
            String collapsed = REPEATED_SLASHES.matcher(path).replaceAll("/");
            return DOT_SEGMENT.matcher(collapsed).replaceAll("_");
        }
    }
}
