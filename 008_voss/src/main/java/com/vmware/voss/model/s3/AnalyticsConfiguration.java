/*
 * Maps an AnalyticsConfiguration XML document to an Id, an optional Filter and a
 * StorageClassAnalysis. Id and StorageClassAnalysis carry not-null constraints that report
 * E_FIELD_MANDATORY when validation runs, and null fields are omitted when the object is written
 * back.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import javax.validation.constraints.NotNull;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JacksonXmlRootElement(localName = "AnalyticsConfiguration")
public class AnalyticsConfiguration {

    @NotNull(message = "E_FIELD_MANDATORY")
    @JacksonXmlProperty(localName = "Id")
    private String id;

    /**
     * Filter has no constraint, so a configuration without one passes validation.
     */
    @JacksonXmlProperty(localName = "Filter")
    private GeneralFilter filter;

    @NotNull(message = "E_FIELD_MANDATORY")
    @JacksonXmlProperty(localName = "StorageClassAnalysis")
    private StorageClassAnalysis storageClassAnalysis;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public GeneralFilter getFilter() {
        return filter;
    }

    public void setFilter(GeneralFilter filter) {
        this.filter = filter;
    }

    public StorageClassAnalysis getStorageClassAnalysis() {
        return storageClassAnalysis;
    }

    public void setStorageClassAnalysis(StorageClassAnalysis storageClassAnalysis) {
        this.storageClassAnalysis = storageClassAnalysis;
    }
}
