/*
 * Holds the query that an object select runs, read from an XML body rooted at
 * SelectObjectContentRequest. Jackson fills each field from its element, and the nested groups map
 * to InputSerialization, OutputSerialization, ScanRange and RequestProgress. Null fields are not
 * written back. Expression, ExpressionType and both serialization groups carry @NotNull with
 * E_FIELD_MANDATORY, so bean validation rejects a body missing any of those four. Only
 * RequestProgress and ScanRange may be absent.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import javax.validation.constraints.NotNull;

/**
 * Body of an object select request. Bucket, key and customer key come from the path and headers,
 * not from this body.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JacksonXmlRootElement(localName = "SelectObjectContentRequest")
public class SelectObjectContentRequest {

    /**
     * The query text, kept as given; its syntax is not checked here.
     */
    @NotNull(message = "E_FIELD_MANDATORY")
    @JacksonXmlProperty(localName = "Expression")
    private String expression;

    /**
     * Kept as a free string; S3 accepts only "SQL".
     */
    @NotNull(message = "E_FIELD_MANDATORY")
    @JacksonXmlProperty(localName = "ExpressionType")
    private String expressionType;

    /**
     * Null when the request does not ask for progress events.
     */
    @JacksonXmlProperty(localName = "RequestProgress")
    private RequestProgress requestProgress;

    /**
     * Only presence is checked here; this annotation does not validate the fields inside the
     * group.
     */
    @NotNull(message = "E_FIELD_MANDATORY")
    @JacksonXmlProperty(localName = "InputSerialization")
    private InputSerialization inputSerialization;

    @NotNull(message = "E_FIELD_MANDATORY")
    @JacksonXmlProperty(localName = "OutputSerialization")
    private OutputSerialization outputSerialization;

    /**
     * Null means no range was given; each end of a given range may itself be null.
     */
    @JacksonXmlProperty(localName = "ScanRange")
    private ScanRange scanRange;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExpressionType() {
        return expressionType;
    }

    public void setExpressionType(String expressionType) {
        this.expressionType = expressionType;
    }

    public RequestProgress getRequestProgress() {
        return requestProgress;
    }

    public void setRequestProgress(RequestProgress requestProgress) {
        this.requestProgress = requestProgress;
    }

    public InputSerialization getInputSerialization() {
        return inputSerialization;
    }

    public void setInputSerialization(InputSerialization inputSerialization) {
        this.inputSerialization = inputSerialization;
    }

    public OutputSerialization getOutputSerialization() {
        return outputSerialization;
    }

    public void setOutputSerialization(OutputSerialization outputSerialization) {
        this.outputSerialization = outputSerialization;
    }

    public ScanRange getScanRange() {
        return scanRange;
    }

    public void setScanRange(ScanRange scanRange) {
        this.scanRange = scanRange;
    }

    /**
     * Whether progress events are sent while the query runs.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class RequestProgress {

        /**
         * Boxed, so an empty RequestProgress element leaves enabled null rather than false.
         */
        @JacksonXmlProperty(localName = "Enabled")
        private Boolean enabled;

        public Boolean getEnabled() {
            return enabled;
        }

        public void setEnabled(Boolean enabled) {
            this.enabled = enabled;
        }
    }
}
