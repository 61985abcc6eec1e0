/*
 * Base for REST clients: it holds one endpoint, builds request URIs and header sets on it, and
 * sends requests through two lazily created RestTemplates, a buffered one and a chunked one. The
 * endpoint must be set before the first request, since template creation, every URI and every S3
 * signature read it. Header helpers produce bearer, basic, tenant-context or S3 SigV4 signed
 * headers, newEntity wraps them with a body, and exchange sends the entity and turns HTTP status
 * errors into RestClientException. Templates are cached after first use, so later endpoint changes
 * reach URIs and signatures but not templates already built.
 */
package com.vmware.voss.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.google.common.base.Strings;
import com.vmware.voss.AppEnv;
import com.vmware.voss.error.RestClientException;
import com.vmware.voss.factory.RestTemplateFactory;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.security.S3AuthHeaderBuilder;
import com.vmware.voss.security.S3SigV4Signer;
import com.vmware.voss.security.S3SignatureInfo;
import com.vmware.voss.security.SecretProvider;
import com.vmware.voss.util.UriHelper;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Component
public class RestClientBase {
    @Autowired
    protected AppEnv env;
    @Autowired
    protected SecretProvider secretProvider;
    @Autowired
    protected S3SigV4Signer s3SigV4Signer;
    @Autowired
    protected RestTemplateFactory restTemplateFactory;

    /**
     * Base URL without a trailing slash; it is set only through setEndpoint and read by URI
     * building, template creation and S3 signing.
     */
    private String endpoint;
    /**
     * Created on first use and then reused; each template carries the endpoint that was current
     * when it was built.
     */
    protected RestTemplate bufferedRestTemplate;
    protected RestTemplate chunkedRestTemplate;
    /**
     * Naming strategy handed to the template factory; getBufferedRestTemplate fills in SNAKE_CASE
     * while it is still null, and a subclass can set another value before the first template is
     * built.
     */
    protected PropertyNamingStrategy propertyNamingStrategy;
    protected ObjectMapper mapper;

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        if (endpoint != null) {
            this.endpoint = endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
        }
    }

    protected AppEnv getEnv() {
        return env;
    }

    /**
     * Defaults to the buffered template; exchange(URI, ...) always goes through here.
     */
    protected RestTemplate getRestTemplate() {
        return getBufferedRestTemplate();
    }

    protected RestTemplate getRestTemplate(boolean bufferRequest) {
        return bufferRequest ? getBufferedRestTemplate() : getChunkedRestTemplate();
    }

    /**
     * Builds the buffered template once. The SNAKE_CASE default is applied before the factory
     * call, so the strategy is fixed at first use.
     */
    protected RestTemplate getBufferedRestTemplate() {
        if (propertyNamingStrategy == null) {
            propertyNamingStrategy = PropertyNamingStrategies.SNAKE_CASE;
        }
        if (bufferedRestTemplate == null) {
            bufferedRestTemplate = restTemplateFactory.newTemplate(true, true,
                    propertyNamingStrategy, getEndpoint());
        }
        return bufferedRestTemplate;
    }

    /**
     * Builds the chunked template once, passing false where the buffered one passes true as the
     * first factory argument. It does not default the naming strategy, so if it runs before
     * getBufferedRestTemplate the factory receives whatever the field holds, which is null unless
     * a subclass set it.
     */
    protected RestTemplate getChunkedRestTemplate() {
        if (chunkedRestTemplate == null) {
            chunkedRestTemplate = restTemplateFactory.newTemplate(false, true,
                    propertyNamingStrategy, getEndpoint());
        }
        return chunkedRestTemplate;
    }

    /**
     * Always sends the session token as a Bearer credential; each tenant-context header is added
     * only when its org name or org id is non-null and non-empty.
     */
    protected static HttpHeaders newAuthTokenHeaders(AuthContext auth) {
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.AUTHORIZATION, "Bearer " + auth.sessionToken);
        if (!Strings.isNullOrEmpty(auth.orgName)) {
            headers.add("X-VMWARE-VCLOUD-AUTH-CONTEXT", auth.orgName);
        }
        if (!Strings.isNullOrEmpty(auth.orgId)) {
            headers.add("X-VMWARE-VCLOUD-TENANT-CONTEXT", auth.orgId);
        }
        return headers;
    }

    /**
     * Despite the name, builds HTTP Basic credentials: username and password joined by a colon,
     * UTF-8 encoded, then Base64 encoded, so user "a" with password "b" yields "Basic YTpi".
     */
    protected HttpHeaders newBearerAuthAndAcceptHeaders(String username, String password,
                                                        String acceptMime) {
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.ACCEPT, acceptMime);
        headers.add(HttpHeaders.AUTHORIZATION,
                "Basic " + Base64.getEncoder().encodeToString((username
                + ":" + password).getBytes(StandardCharsets.UTF_8)));
        return headers;
    }

    /**
     * The token is appended after "Bearer " as given, with no check for null or blank.
     */
    protected HttpHeaders newBearerAuthAndAcceptHeaders(String accessToken, String acceptMime) {
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.ACCEPT, acceptMime);
        headers.add(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken);
        return headers;
    }

    /**
     * Same as newAuthTokenHeaders plus Accept, so the tenant-context headers follow the same empty
     * checks.
     */
    protected static HttpHeaders newAuthTokenAndAcceptHeaders(AuthContext auth, String acceptMime) {
        HttpHeaders headers = newAuthTokenHeaders(auth);
        headers.add(HttpHeaders.ACCEPT, acceptMime);
        return headers;
    }

    /**
     * Takes extra headers as alternating name and value. A null array returns only the auth
     * headers, and a trailing name with no value is skipped, so ("A", "1", "B") adds just A: 1.
     */
    protected static HttpHeaders newAuthTokenAndOtherHeaders(AuthContext auth,
                                                             String... headers) {
        HttpHeaders result = newAuthTokenHeaders(auth);
        if (headers == null) {
            // no other headers
            return result;
        }
        // add other headers in key/value pairs
        for (int i = 0; i < headers.length - 1; i += 2) {
            result.add(headers[i], headers[i + 1]);
        }
        return result;
    }

    /**
     * Unlike newAuthTokenAndAcceptHeaders, sends only the Bearer token and Accept, with no org
     * name or org id headers.
     */
    protected static HttpHeaders newJwtTokenAndAcceptHeaders(AuthContext auth, String acceptMime) {
        HttpHeaders headers = new HttpHeaders();

        headers.add(HttpHeaders.AUTHORIZATION, "Bearer " + auth.sessionToken);
        headers.add(HttpHeaders.ACCEPT, acceptMime);

        return headers;
    }

    /**
     *
     * @param method          - the http method on the request
     * @param uri             - the request uri of this request
     * @param parameterMap    - the query parameters  map
     * @param region          - the signing region
     * @param requestBody     - the request string body
     * @param accessKey       - aws s3 access key
     * @return                - the headers populated with aws auth headers
     */
    protected HttpHeaders newAWSAuthTokenHeaders(HttpMethod method,
                                                 String uri,
                                                 Map<String, String[]> parameterMap,
                                                 String region,
                                                 String requestBody,
                                                 String accessKey) {
        return newAWSAuthTokenHeaders(method, uri, parameterMap, region, requestBody, accessKey, null);
    }

    /**
     * A null or blank access key skips signing and returns only the caller's extra headers, or
     * none. Otherwise the request details and the current endpoint go into an S3SignatureInfo, and
     * S3AuthHeaderBuilder combines them with the secret provider, the signer and the extra
     * headers.
     */
    protected HttpHeaders newAWSAuthTokenHeaders(HttpMethod method,
                                                 String uri,
                                                 Map<String, String[]> parameterMap,
                                                 String region,
                                                 String requestBody,
                                                 String accessKey,
                                                 Map<String, String> customerHeaders) {
        if (StringUtils.isNotBlank(accessKey)) {
            S3SignatureInfo s3SignatureInfo = fillS3SignatureInfo(method, uri, parameterMap, requestBody, accessKey, region);
            return new S3AuthHeaderBuilder(s3SignatureInfo, secretProvider, s3SigV4Signer, customerHeaders).build();
        } else {
            final HttpHeaders headers = new HttpHeaders();
            if (customerHeaders != null) {
                customerHeaders.forEach(headers::add);
            }
            return headers;
        }
    }

    protected HttpEntity<String> newBearerAuthAndAcceptEntity(String username, String password,
                                                              String acceptMime) {
        return new HttpEntity<>(newBearerAuthAndAcceptHeaders(username, password, acceptMime));
    }

    protected HttpEntity<String> newBearerAuthAndAcceptEntity(String accessToken, String acceptMime) {
        return new HttpEntity<>(newBearerAuthAndAcceptHeaders(accessToken, acceptMime));
    }

    /**
     * A null body yields a headers-only entity rather than one carrying a null body.
     */
    protected static <T> HttpEntity<T> newEntity(HttpHeaders headers, T body) {
        if (body == null) {
            return new HttpEntity<>(headers);
        }
        return new HttpEntity<>(body, headers);
    }

    protected static HttpEntity<Resource> newUploadEntity(HttpHeaders headers, Resource body) {
        return new HttpEntity<>(body, headers);
    }

    /**
     * Keeps every query pair, including pairs with null or blank values.
     */
    protected URI buildUri(String path, boolean encoded, Object... queryParams) {
        return buildUriWithEmptyCheck(path, encoded, false, queryParams);
    }

    /**
     * Joins endpoint and path with UriHelper and parses the result with fromHttpUrl, which throws
     * IllegalArgumentException for a URL that is not HTTP or HTTPS. The encoded flag goes to
     * build, where true means the parts are already encoded and are not encoded again.
     */
    protected URI buildUriWithEmptyCheck(String path, boolean encoded, boolean ignoreEmpty,
                                         Object... queryParams) {
        String fullUrl = UriHelper.concatUri(this.endpoint, path);
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(fullUrl);

        if (queryParams != null) {
            for (int k = 0; k < queryParams.length - 1; k += 2) {
                // queryParams alternate name and value, and a trailing unpaired name is ignored.
                // With ignoreEmpty, a pair whose value is null or a blank String is dropped, but
                // non-String values always pass: ("a", 1, "b", " ") gives ?a=1.
                if (!ignoreEmpty
                        || (queryParams[k + 1] != null && !isBlankString(queryParams[k + 1]))) {
                    builder.queryParam(String.valueOf(queryParams[k]), queryParams[k + 1]);
                }
            }
        }

        return builder.build(encoded).toUri();
    }

    /**
     * Only String values count as blank, and a whitespace-only string is blank.
     */
    private boolean isBlankString(Object value) {
        return value instanceof String && StringUtils.isBlank((String) value);
    }

    /**
     * Adds every name and value from the map as given, with no filtering of empty values.
     */
    protected URI buildUri(String path, boolean encoded, MultiValueMap<String, String> queryParams) {
        String fullUrl = UriHelper.concatUri(this.endpoint, path);
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(fullUrl);

        builder.queryParams(queryParams);

        return builder.build(encoded).toUri();
    }

    /**
     * Always uses the buffered template. Only HTTP status errors are converted, into
     * RestClientException carrying the status and the response body text; other exceptions pass
     * through unchanged.
     */
    protected <T> ResponseEntity<T> exchange(URI uri, HttpMethod method,
                                             @Nullable HttpEntity<?> requestEntity, Class<T> responseType) {
        try {
            return getRestTemplate().exchange(uri, method, requestEntity, responseType);
        } catch (HttpStatusCodeException e) {
            throw new RestClientException(e.getStatusCode(), e.getResponseBodyAsString());
        }
    }

    /**
     * Sends through the buffered template; uriVariables fill the URL's placeholders in order.
     */
    protected <T> ResponseEntity<T> exchange(String url, HttpMethod method,
                                             @Nullable HttpEntity<?> requestEntity, Class<T> responseType,
                                             Object... uriVariables) {
        return exchange(url, method, true, requestEntity, responseType, uriVariables);
    }

    /**
     * bufferRequest picks the buffered template when true and the chunked one when false; errors
     * are converted as in the URI form.
     */
    protected <T> ResponseEntity<T> exchange(String url, HttpMethod method, boolean bufferRequest,
                                             @Nullable HttpEntity<?> requestEntity, Class<T> responseType,
                                             Object... uriVariables) {
        try {
            return getRestTemplate(bufferRequest).exchange(url, method, requestEntity, responseType,
                    uriVariables);
        } catch (HttpStatusCodeException e) {
            throw new RestClientException(e.getStatusCode(), e.getResponseBodyAsString());
        }
    }

    /**
     * Copies the arguments plus the current endpoint into a new S3SignatureInfo; the argument
     * order differs from newAWSAuthTokenHeaders, with region last here.
     */
    protected S3SignatureInfo fillS3SignatureInfo(HttpMethod method,
                                                  String uri,
                                                  Map<String, String[]> parameterMap,
                                                  String requestBody,
                                                  String accessKey,
                                                  String region) {
        S3SignatureInfo s3SignatureInfo = new S3SignatureInfo();
        s3SignatureInfo.setMethod(method);
        s3SignatureInfo.setUri(uri);
        s3SignatureInfo.setParameterMap(parameterMap);
        s3SignatureInfo.setRequestBody(requestBody);
        s3SignatureInfo.setAccessKey(accessKey);
        s3SignatureInfo.setEndpoint(endpoint);
        s3SignatureInfo.setRegion(region);
        return s3SignatureInfo;
    }
}
