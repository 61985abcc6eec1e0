package com.vmware.voss.s3;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Shows a virtual-host or no-prefix style S3 request as the path style request it stands for: the
 * request URI and servlet path become the relative href, such as "/api/v1/s3/bucket/key", and the
 * server name the one given. Headers, including Host, are those of the wrapped request.
 */
public class VoseHttpRequestWrapper extends HttpServletRequestWrapper {

    private String relativeHref;

    private String serverName;

    public VoseHttpRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    public VoseHttpRequestWrapper setRelativeHref(String relativeHref) {
        this.relativeHref = relativeHref;
        return this;
    }

    public VoseHttpRequestWrapper setServerName(String serverName) {
        this.serverName = serverName;
        return this;
    }

    @Override
    public String getRequestURI() {
        return relativeHref != null ? relativeHref : super.getRequestURI();
    }

    @Override
    public String getServletPath() {
        return relativeHref != null ? relativeHref : super.getServletPath();
    }

    @Override
    public String getServerName() {
        return serverName != null ? serverName : super.getServerName();
    }

    /**
     * Scheme, server name, the port unless it is the scheme's default, and the request URI.
     */
    @Override
    public StringBuffer getRequestURL() {
        String scheme = getScheme();
        int port = getServerPort();
        StringBuffer url = new StringBuffer(scheme).append("://").append(getServerName());
        if (port > 0 && !("http".equalsIgnoreCase(scheme) && port == 80)
                && !("https".equalsIgnoreCase(scheme) && port == 443)) {
            url.append(':').append(port);
        }
        return url.append(getRequestURI());
    }
}
