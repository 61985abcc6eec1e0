package com.vmware.voss.resource;

import java.util.Map;

import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.RequestScope;

/**
 * Request-scoped holder of the custom ("x-") query parameters of the current web request, which
 * are passed on to the S3 requests made while serving it. Injected into singletons as a scoped
 * proxy, so it may only be used inside a web request.
 */
@Component
@RequestScope
public class RequestHolder {

    private Map<String, String[]> parameters;

    public Map<String, String[]> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String[]> parameters) {
        this.parameters = parameters;
    }
}
