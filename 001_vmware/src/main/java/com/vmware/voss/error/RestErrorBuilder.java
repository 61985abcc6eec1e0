/*
 * Collects the parts of an error response through chained setters and turns them into a RestError
 * in build. Status, code, message, resource path and request id are copied as set, while details
 * and validation errors are gathered into sorted maps. A "cause" detail added from an exception
 * survives only when verbose is true. Because build edits the details map in place, the verbose
 * flag should be set before build is called.
 */
package com.vmware.voss.error;

import com.vmware.voss.model.RestError;

import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Utility to build RestError.
 */
public class RestErrorBuilder {

    private String code;

    /**
     * Acts as an "unset" marker: build turns -1 into 500, so a builder that never had status
     * called yields an Internal Server Error.
     */
    private int status = -1;

    private String message;

    private String resource;

    private String requestId;

    private Map<String, Object> details;

    private boolean verbose = false;

    private Map<String, String> validations;

    public RestErrorBuilder code(final String code) {
        this.code = code;
        return this;
    }

    public RestErrorBuilder status(final int status) {
        this.status = status;
        return this;
    }

    public RestErrorBuilder status(final HttpStatus status) {
        this.status = status.value();
        return this;
    }

    public RestErrorBuilder message(final String message) {
        this.message = message;
        return this;
    }

    public RestErrorBuilder resource(HttpServletRequest request) {
        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromHttpRequest(new ServletServerHttpRequest(request));
        UriComponents uriComponents = uriBuilder.build();
        this.resource = StringUtils.isNotBlank(uriComponents.getPath()) ? uriComponents.getPath() : "";
        return this;
    }

    public RestErrorBuilder requestId(final String requestId) {
        this.requestId = requestId;
        return this;
    }

    public RestErrorBuilder verbose(boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    /**
     * Creates the map lazily as a TreeMap, so keys come out sorted by name; putting the same key
     * again replaces its earlier value.
     */
    public RestErrorBuilder detail(final String key, final Object value) {
        if (details == null) {
            details = new TreeMap<>();
        }
        details.put(key, value);
        return this;
    }

    public RestErrorBuilder validationError(final String key, final String value) {
        if (validations == null) {
            validations = new TreeMap<>();
        }
        validations.put(key, value);
        return this;
    }

    /**
     * Adds "cause" only when the exception has a localized message, but still creates the details
     * map, which build then leaves out of the response if it stays empty.
     */
    public RestErrorBuilder detailCause(final Exception ex) {
        if (details == null) {
            details = new TreeMap<>();
        }
        if (ex.getLocalizedMessage() != null) {
            details.put("cause", ex.getLocalizedMessage());
        }
        return this;
    }

    public RestError build() {
        RestError error = new RestError();
        error.setStatus(status == -1 ? HttpStatus.INTERNAL_SERVER_ERROR.value() : status);
        error.setCode(code);
        error.setMessage(message);
        error.setResource(resource);
        error.setRequestId(requestId);
        if (validations != null && !validations.isEmpty()) {
            error.setValidationErrors(validations);
        }
        // Removes the cause before the size check, so a builder whose only detail was "cause" with
        // verbose false ends up with no details at all in the RestError.
        if (!verbose && details != null) {
            details.remove("cause");
        }
        if (details != null && details.size() != 0) {
            // set only if exists
            error.setDetails(details);
        }
        return error;
    }
}
