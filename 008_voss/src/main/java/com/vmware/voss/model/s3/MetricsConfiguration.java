/*
 * Holds a metrics configuration that Jackson reads from and writes to a MetricsConfiguration XML
 * element. It has a required Id and an optional Filter, and NON_NULL inclusion drops the Filter
 * from output when it is unset.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import javax.validation.constraints.NotNull;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JacksonXmlRootElement(localName = "MetricsConfiguration")
public class MetricsConfiguration {

    /**
     * Bean Validation rejects a missing Id with the E_FIELD_MANDATORY message key when a validator
     * runs on this object.
     */
    @NotNull(message = "E_FIELD_MANDATORY")
    @JacksonXmlProperty(localName = "Id")
    private String id;

    @JacksonXmlProperty(localName = "Filter")
    private GeneralFilter filter;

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
}
