/*
 * Forwards a request to a remote service through the inherited REST client and passes the reply
 * back. Request headers are copied, minus the excluded names, and the body stream is wrapped
 * unread before the exchange. The response is then rebuilt with the same body and status, but
 * without the CORS headers. Spring calls afterPropertiesSet to initialise the shared message
 * bundle once the bean's properties are set.
 */
package com.vmware.voss.service.impl;

import com.vmware.voss.client.HttpClientProxy;
import com.vmware.voss.client.RestClientBase;
import com.vmware.voss.i18n.VipMessageBundle;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class VipClientImpl extends RestClientBase implements HttpClientProxy, InitializingBean {
    private static final String HTTP_SCHEME = "http://";
    private static final Logger logger = LoggerFactory.getLogger(VipClientImpl.class);

    /**
     * Request headers that are not forwarded. Because matching ignores case, "authorization" or
     * "REFERER" are dropped as well.
     */
    private static final List<String> EXCLUDE_HEADERS = Arrays.asList(
            "Origin",
            "Referer",
            "Authorization"
    );

    /**
     * Response headers removed from every proxied reply, again matched without regard to case.
     */
    private static final List<String> CORS_RESPONSE_HEADERS = Arrays.asList(
            "Access-Control-Allow-Origin",
            "Access-Control-Allow-Credentials",
            "Access-Control-Max-Age",
            "Access-Control-Allow-Methods",
            "Access-Control-Allow-Headers"
    );

    @Override
    public void afterPropertiesSet() {
        VipMessageBundle.INSTANCE.init();
    }

    public ResponseEntity<Resource> crud(String uri, HttpMethod httpMethod, Map<String, List<String>> headers, InputStream body) {
        HttpHeaders httpHeaders = new HttpHeaders();
        // Each kept header carries its whole list of values. A later name that differs only in
        // case is put as its own entry.
        headers.forEach((h, v) -> {
            // Names are matched against EXCLUDE_HEADERS ignoring case.
            if(!containsIgnoreCase(EXCLUDE_HEADERS, h)) {
                httpHeaders.put(h, v);
            }
        });

        // InputStreamResource can be read only once, so the exchange consumes the caller's stream
        // directly.
        InputStreamResource resource = new InputStreamResource(body);
        // Declaring Resource as the response type passes the reply body through as raw content
        // instead of parsing it.
        ResponseEntity<Resource> response = exchange(buildUri(uri, false), httpMethod, newEntity(httpHeaders, resource), Resource.class);
        return excludeCorsHeaders(response);
    }

    /**
     * Only the header set changes. The body object and status code are carried over unchanged into
     * a new entity.
     */
    private ResponseEntity excludeCorsHeaders(ResponseEntity responseEntity) {
        HttpHeaders headers = new HttpHeaders();
        responseEntity.getHeaders().forEach((k, v) -> {
            if (!containsIgnoreCase(CORS_RESPONSE_HEADERS, k)) {
                headers.put(k, v);
            }
        });
        return new ResponseEntity(responseEntity.getBody(), headers, responseEntity.getStatusCode());
    }

    /**
     * Linear scan of a short list; for example, "ORIGIN" against EXCLUDE_HEADERS matches "Origin"
     * and returns true.
     */
    private static boolean containsIgnoreCase(List<String> names, String name) {
        return names.stream().anyMatch(n -> n.equalsIgnoreCase(name));
    }
}
