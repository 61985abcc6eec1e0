/*
 * Holds the four parts of a select query inside a restore request: expression, expression type,
 * and the input and output serialization groups. Each carries @NotNull with the E_FIELD_MANDATORY
 * message, so bean validation rejects parameters missing any of them. Jackson fills them from the
 * matching XML elements.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import javax.validation.constraints.NotNull;

/**
 * The query of a select restore. Null fields are omitted.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SelectParameters {

    /**
     * Raw query text; its syntax is not checked here.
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

    @NotNull(message = "E_FIELD_MANDATORY")
    @JacksonXmlProperty(localName = "InputSerialization")
    private InputSerialization inputSerialization;

    /**
     * The same OutputSerialization type that a select request uses, so CSV or JSON options are
     * read the same way in both places.
     */
    @NotNull(message = "E_FIELD_MANDATORY")
    @JacksonXmlProperty(localName = "OutputSerialization")
    private OutputSerialization outputSerialization;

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
}
