/*
 * A plain bean filled through its setters and written by Jackson either as JSON or, through the
 * root-name annotation, as an XML element named Error.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.Map;

/**
 * Error body returned by the REST and S3 endpoints, in JSON or XML. Built by RestErrorBuilder;
 * fields left null are not written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JacksonXmlRootElement(localName = "Error")
public class RestError {

    /**
     * A primitive int is never null, so NON_NULL cannot drop it; a status never set is written as
     * 0.
     */
    private int status;

    private String code;

    private String message;

    private String resource;

    private String requestId;

    /**
     * A null map leaves the element out, while an empty map is still written, since NON_NULL drops
     * only nulls.
     */
    private Map<String, String> validationErrors;

    /**
     * Values are typed as Object, so Jackson writes each one according to its runtime type.
     */
    private Map<String, Object> details;

    public RestError() {
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public Map<String, String> getValidationErrors() {
        return validationErrors;
    }

    public void setValidationErrors(Map<String, String> validationErrors) {
        this.validationErrors = validationErrors;
    }

    public Map<String, Object> getDetails() {
        return details;
    }

    /**
     * Stores the given map itself, so entries added to it later still appear in the body.
     */
    public void setDetails(Map<String, Object> details) {
        this.details = details;
    }
}
