package com.vmware.voss.client.invoker;

import com.vmware.voss.client.invoker.auth.Authentication;
import com.vmware.voss.client.invoker.auth.HttpBasicAuth;
import com.vmware.voss.client.invoker.auth.HttpBearerAuth;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Sends the OSIS REST calls through the given {@link RestTemplate}, so its interceptors and
 * message converters apply. Paths are relative to the base path. A bearer token, once set, is
 * sent instead of the username and password. Not thread safe: callers keep one per thread.
 */
public class ApiClient {
    private final RestTemplate restTemplate;
    private String basePath;

    private final HttpBasicAuth basicAuth = new HttpBasicAuth();
    private final HttpBearerAuth bearerAuth = new HttpBearerAuth();

    public ApiClient(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    /**
     * Returns this, so the client can be built in one expression.
     */
    public ApiClient setBasePath(String basePath) {
        this.basePath = basePath;
        return this;
    }

    public void setBearerToken(String bearerToken) {
        bearerAuth.setBearerToken(bearerToken);
    }

    public void setUsername(String username) {
        basicAuth.setUsername(username);
    }

    public void setPassword(String password) {
        basicAuth.setPassword(password);
    }

    /**
     * Builds a name-to-value map, in order, from alternating names and values, e.g.
     * {@code paramMap("offset", 0L, "limit", 1000L)}.
     */
    public static Map<String, Object> paramMap(Object... namesAndValues) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            params.put(String.valueOf(namesAndValues[i]), namesAndValues[i + 1]);
        }
        return params;
    }

    /**
     * Sends one request and returns the response body (null for an empty body or a Void return
     * type).
     *
     * @param path        path under the base path, with {name} placeholders for the path params
     * @param method      HTTP method
     * @param pathParams  values of the path placeholders
     * @param queryParams query parameters; those with a null value are left out
     * @param body        request body sent as JSON, or null for none
     * @param accept      media types accepted in the response
     * @param authenticated whether the credentials set on this client are sent; false for the
     *                    calls that need none (platform information, token refresh)
     * @param returnType  type the body is read as
     * @throws RestClientException on a 4xx or 5xx response (HttpClientErrorException or
     *                             HttpServerErrorException) or an I/O failure
     */
    public <T> T invokeAPI(String path, HttpMethod method, Map<String, Object> pathParams,
                           Map<String, Object> queryParams, Object body, List<MediaType> accept,
                           boolean authenticated, ParameterizedTypeReference<T> returnType) throws RestClientException {
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(accept);
        if (body != null) {
            headers.setContentType(MediaType.APPLICATION_JSON);
        }
        MultiValueMap<String, String> query = new LinkedMultiValueMap<>();
        queryParams.forEach((name, value) -> {
            if (value != null) {
                query.add(name, String.valueOf(value));
            }
        });
        if (authenticated) {
            getAuthentication().applyToParams(query, headers, new LinkedMultiValueMap<>());
        }

        // Query values go in as URI variables, so they are encoded strictly: a '+', '&' or ';' in a
        // value (a filter or an email) reaches the server unchanged.
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(basePath).path(path);
        Map<String, Object> uriVariables = new HashMap<>(pathParams);
        int index = 0;
        for (Map.Entry<String, List<String>> param : query.entrySet()) {
            for (String value : param.getValue()) {
                String variable = "query" + index++;
                builder.queryParam(param.getKey(), "{" + variable + "}");
                uriVariables.put(variable, value);
            }
        }
        URI uri = builder.encode().buildAndExpand(uriVariables).toUri();

        return restTemplate.exchange(new RequestEntity<>(body, headers, method, uri), returnType).getBody();
    }

    private Authentication getAuthentication() {
        return bearerAuth.getBearerToken() != null ? bearerAuth : basicAuth;
    }

    /**
     * Media types accepted for JSON replies.
     */
    public static List<MediaType> acceptJson() {
        return Collections.singletonList(MediaType.APPLICATION_JSON);
    }
}
