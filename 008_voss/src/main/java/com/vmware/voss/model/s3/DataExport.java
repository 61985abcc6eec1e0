/*
 * Describes how exported data is published: the OutputSchemaVersion string and a
 * PublishDestination, both required. The @NotNull checks only act when a bean validator runs on
 * the object, and a missing field reports the E_FIELD_MANDATORY message key rather than a readable
 * text.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import javax.validation.constraints.NotNull;

public class DataExport {

    @NotNull(message = "E_FIELD_MANDATORY")
    @JacksonXmlProperty(localName = "OutputSchemaVersion")
    private String outputSchemaVersion;

    @NotNull(message = "E_FIELD_MANDATORY")
    @JacksonXmlProperty(localName = "Destination")
    private PublishDestination destination;

    public String getOutputSchemaVersion() {
        return outputSchemaVersion;
    }

    public void setOutputSchemaVersion(String outputSchemaVersion) {
        this.outputSchemaVersion = outputSchemaVersion;
    }

    public PublishDestination getDestination() {
        return destination;
    }

    public void setDestination(PublishDestination destination) {
        this.destination = destination;
    }
}
