/*
 * Holds CSV output formatting settings as plain strings, each bound to the XML element of the same
 * name, with getters and setters that read and write the fields directly. No value is validated
 * here, so whatever text arrives is kept and written back unchanged.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * All fields are optional, and unset ones are omitted from output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CSVOutput {

    /**
     * A string rather than a char, so a delimiter of any length passes through as given.
     */
    @JacksonXmlProperty(localName = "FieldDelimiter")
    private String fieldDelimiter;

    @JacksonXmlProperty(localName = "QuoteCharacter")
    private String quoteCharacter;

    /**
     * Kept apart from quoteCharacter, and each is set on its own.
     */
    @JacksonXmlProperty(localName = "QuoteEscapeCharacter")
    private String quoteEscapeCharacter;

    /**
     * "ALWAYS" or "ASNEEDED", kept as given.
     */
    @JacksonXmlProperty(localName = "QuoteFields")
    private String quoteFields;

    @JacksonXmlProperty(localName = "RecordDelimiter")
    private String recordDelimiter;

    public String getFieldDelimiter() {
        return fieldDelimiter;
    }

    public void setFieldDelimiter(String fieldDelimiter) {
        this.fieldDelimiter = fieldDelimiter;
    }

    public String getQuoteCharacter() {
        return quoteCharacter;
    }

    public void setQuoteCharacter(String quoteCharacter) {
        this.quoteCharacter = quoteCharacter;
    }

    public String getQuoteEscapeCharacter() {
        return quoteEscapeCharacter;
    }

    public void setQuoteEscapeCharacter(String quoteEscapeCharacter) {
        this.quoteEscapeCharacter = quoteEscapeCharacter;
    }

    public String getQuoteFields() {
        return quoteFields;
    }

    public void setQuoteFields(String quoteFields) {
        this.quoteFields = quoteFields;
    }

    public String getRecordDelimiter() {
        return recordDelimiter;
    }

    /**
     * Passing null removes the RecordDelimiter element from the output rather than writing it
     * empty.
     */
    public void setRecordDelimiter(String recordDelimiter) {
        this.recordDelimiter = recordDelimiter;
    }
}
