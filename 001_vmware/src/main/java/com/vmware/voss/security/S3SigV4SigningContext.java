package com.vmware.voss.security;

import com.vmware.voss.error.BadRequestException;
import com.vmware.voss.error.ErrorCategory;
import com.vmware.voss.util.DateTimeHelper;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.security.authentication.AuthenticationServiceException;

/**
 * Abstract class for Signature V4 signing context.
 */
public abstract class S3SigV4SigningContext {

    /*
     * Signature V4 string formats
     */
    private static final String ISO8601_DATE_FORMAT = "yyyyMMdd'T'HHmmss'Z'";
    /**
     * Date part of the credential scope; when there is no access key, getDate formats the request
     * timestamp with this pattern in GMT.
     */
    private static final String DATE_SEG_FORMAT = "yyyyMMdd";

    /*
     * AWS SigV4-related constants
     */
    private static final String SERVICE_S3 = "s3";

    /*
     * Access key info of this signing context
     */
    private S3KeyInfo key;

    /**
     * Consulted only by getKeyInfo, and only while no key has been cached.
     */
    private SecretProvider s3SecretKeyProvider;

    /*
     * AWS service region name
     */
    private String region;

    /*
     * AWS service name
     */
    private String serviceName = SERVICE_S3;

    /*
     * User-Agent header value
     */
    private final String userAgent;

    /*
     * Request method, URI
     */
    protected final String method;
    protected String requestURI;

    /*
     * Query parameters, headers
     */
    protected final Map<String, List<String>> headerMap;
    protected final Map<String, String[]> parameterMap;

    /**
     * Create S3V4SigningContext based on incoming servlet request.
     *
     * @param request              servlet request
     * @param s3SecretKeyProvider  secret key provider
     */
    public S3SigV4SigningContext(HttpServletRequest request, SecretProvider s3SecretKeyProvider) {
        this.method = request.getMethod();
        this.requestURI = normalizeURI(request.getRequestURI());
        // Collectors.toMap throws IllegalStateException on duplicate keys, so two header names
        // differing only in case (for example "Host" and "host") make construction fail. Header
        // values are captured here once.
        this.headerMap = Collections.list(request.getHeaderNames()).stream().collect(
                Collectors.toMap(
                        this::normalizedHeaderName,
                        header -> Collections.list(request.getHeaders(header))));
        this.parameterMap = request.getParameterMap();
        // extractRegion calls the abstract getCredentialSeg before the subclass constructor body
        // runs. Subclass fields are still unset, so it may rely only on headerMap and
        // parameterMap, which are assigned above.
        this.region = extractRegion();
        // getHeader returns "" for a missing header; the null check only covers a null value
        // stored in the list.
        String userAgentHeader = getHeader("User-Agent");
        this.userAgent = (null != userAgentHeader) ? userAgentHeader : "";
        this.s3SecretKeyProvider = s3SecretKeyProvider;
    }

    /**
     * Create S3V4SigningContext with user provided info.
     *
     * @param method               request method
     * @param requestURI           request URI
     * @param headerMap            request headers
     * @param parameterMap         query parameters
     * @param region               AWS region of targeted service
     * @param s3SecretKeyProvider  secret key provider
     */
    public S3SigV4SigningContext(String method, String requestURI, Map<String, String> headerMap,
                                 Map<String, String[]> parameterMap, String region, SecretProvider s3SecretKeyProvider) {
        this.method = method;
        this.requestURI = normalizeURI(requestURI);
        // Same duplicate-key rule as above. Each header here carries exactly one value.
        this.headerMap = headerMap.entrySet().stream().collect(
                Collectors.toMap(
                        entry -> normalizedHeaderName(entry.getKey()),
                        entry -> Arrays.asList(entry.getValue())));
        this.parameterMap = parameterMap;
        // The region comes from the argument, not from the credential segment.
        this.region = region;
        this.userAgent = "";
        this.s3SecretKeyProvider = s3SecretKeyProvider;
    }

    /**
     * Get access key information of this signing context.
     *
     * @return access key info
     */
    public S3KeyInfo getKeyInfo() {
        // Fetched lazily and cached. A null result is not cached, so the provider is asked again
        // on the next call.
        if (null == key) {
            key = s3SecretKeyProvider.getKeyInfo(getAccessKey());
        }
        return key;
    }

    /**
     * Get AWS cloud region.
     *
     * @return AWS cloud region.
     */
    public String getRegion() {
        return region;
    }

    /**
     * Set AWS cloud region.
     *
     * @param region region name
     */
    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * Get User-Agent header value.
     *
     * @return User-Agent header value.
     */
    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Get service name of current signing context.
     *
     * @return service name
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * Set service name of current signing context for AWS S3.
     * @param  serviceName  service name
     */
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Get HTTP request method.
     *
     * @return HTTP method
     */
    public String getMethod() {
        return method;
    }

    /**
     * Get HTTP request URI.
     *
     * @return HTTP request URI.
     */
    public String getRequestURI() {
        return requestURI;
    }

    /**
     * Get query parameters.
     *
     * @return query parameters.
     */
    public Map<String, String[]> getParameterMap() {
        return parameterMap;
    }

    /**
     * Get headers specified in HTTP request in Authorization header.
     *
     * @return signed headers
     */
    public abstract String[] getSignedHeaders();

    /**
     * Get signature specified in HTTP request.
     *
     * @return signature
     */
    public abstract String getSignature();

    /**
     * Get the signing timestamp used for signing header and url.
     *
     * @return the timestamp in request as <code>yyyyMMdd'T'HHmmss'Z'</code> if present else {@code null}.
     */
    public abstract String getTimestamp();

    /**
     * Get content hash value.
     *
     * @return the content hash in request as <code>sha256</code> if present else {@code null}.
     */
    public abstract String getContentSHA256();

    /**
     * Get the date in request.
     * 
     * @return date in request.
     */
    public String getDate() {
        // With an access key present, the date comes from the credential segment; otherwise it is
        // derived from the timestamp. A new SimpleDateFormat is built per call because that class
        // is not thread-safe.
        String authHeader = getAccessKey();
        if (StringUtils.isNotBlank(authHeader)) {
            return getDateString(); // From credential segment
        } else {
            Date date = getRequestTime(); // From timestamp
            DateFormat dateSegFormat = new SimpleDateFormat(DATE_SEG_FORMAT);
            dateSegFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            return dateSegFormat.format(date);
        }
    }

    /**
     * Get request sign time.
     *
     * @return signing time in date form.
     */
    public Date getRequestTime() {
        String timestamp = getTimestamp();
        // Expiration time is not checked here.
        if (StringUtils.isBlank(timestamp)) {
            throw new AuthenticationServiceException("Missing date information.");
        }
        // The timestamp must match yyyyMMdd'T'HHmmss'Z' and is read as GMT. A mismatch raises
        // IllegalArgumentException, which is mapped to an authentication failure.
        DateTimeFormatter formatter = DateTimeFormat.forPattern(ISO8601_DATE_FORMAT).withZone(DateTimeHelper.GMT);
        try {
            DateTime dateTime = formatter.parseDateTime(timestamp);
            return dateTime.toDate();
        } catch (IllegalArgumentException e) {
            throw new AuthenticationServiceException("Invalid time format: " + timestamp);
        }
    }

    /**
     * Get header value based on header name.
     *
     * @param headerName header name
     * @return header value based on header name.
     */
    public String getHeader(String headerName) {
        List<String> headers = headerMap.get(normalizedHeaderName(headerName));
        // Only the first value is returned; a missing or empty header gives "".
        return headers != null && !headers.isEmpty() ? headers.get(0) : "";
    }

    /**
     * Get header values enumeration based on header name.
     *
     * @param headerName header name
     * @return header values based on header name.
     */
    public Enumeration<String> getHeaders(String headerName) {
        List<String> headers = headerMap.get(normalizedHeaderName(headerName));
        return headers != null ? Collections.enumeration(headers) : Collections.emptyEnumeration();
    }

    /**
     * Get access key from the credential segment.
     *
     * @return access key.
     */
    public String getAccessKey() {
        String credentialSeg = getCredentialSeg();
        // The credential segment is slash-separated: "AK/D/R/..." yields access key "AK", date "D"
        // and region "R". With no '/', the access key is "".
        int index = credentialSeg.indexOf('/');
        return index != -1 ? credentialSeg.substring(0, index) : "";
    }

    /**
     * Get credential segment of the request.
     *
     * @return credential segment.
     */
    protected abstract String getCredentialSeg();

    /**
     * Check validity of the signature regarding timestamp, convention and other requirements.
     *
     * @return true if still valid, otherwise false.
     */
    protected abstract boolean isSignatureStillValid();

    /**
     * Get request region from the credential segment.
     *
     * @return region name
     */
    public String extractRegion() {
        String credentialSeg = getCredentialSeg();
        // Fewer than three segments gives "" rather than an exception.
        String[] segs = credentialSeg.split(String.valueOf('/'));
        return segs.length >= 3 ? segs[2] : "";
    }

    private String normalizeURI(final String uri) {
        try {
            // Removes "." and "x/.." segments, for example "/a/./b/../c" becomes "/a/c". Bad
            // syntax is rejected with the raw URI.
            URI normalizedUri = new URI(uri).normalize();
            return normalizedUri.toString();
        } catch (URISyntaxException ex) {
            throw new BadRequestException(ErrorCategory.INVALID_URI, "ERROR_INVALID_URI_SYNTAX", uri);
        }
    }

    /**
     * Get the date string from request.
     * 
     * @return date string in request if find one, otherwise ""
     */
    private String getDateString() {
        String credentialSeg = getCredentialSeg();
        int start = credentialSeg.indexOf('/');
        if (start == -1) {
            return "";
        }
        start += 1;
        int end = credentialSeg.indexOf('/', start);
        // A segment without a second '/' yields "".
        return end != -1 ? credentialSeg.substring(start, end) : "";
    }

    protected String normalizedHeaderName(String name) {
        // Both stored keys and lookups pass through this, so header access is case-insensitive; an
        // override changes both sides.
        return name.toLowerCase();
    }

    protected String[] getParameter(String paramName) {
        String[] params = parameterMap.get(paramName);
        // A missing parameter gives an empty array, never null.
        return  params != null ? params : new String[0];
    }
}
