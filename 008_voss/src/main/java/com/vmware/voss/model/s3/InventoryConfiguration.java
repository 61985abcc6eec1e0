/*
 * Binds an S3 inventory configuration document to Java fields, for both reading and writing XML.
 * Jackson maps each field to its element by local name. Bean Validation NotNull constraints,
 * checked only when a validator runs on the object, reject a document without IsEnabled,
 * Destination, Schedule or IncludedObjectVersions, each with the message E_FIELD_MANDATORY. Id,
 * Filter and OptionalFields may be left out.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

import javax.validation.constraints.NotNull;

/**
 * Null fields are omitted from output. Only the prefix of the filter is used for inventory.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JacksonXmlRootElement(localName = "InventoryConfiguration")
public class InventoryConfiguration {

    /**
     * Not read when the configuration is set; the id from the request path is used instead.
     */
    @JacksonXmlProperty(localName = "Id")
    private String id;

    /**
     * Boxed, so an absent IsEnabled element stays null and fails the check instead of reading as
     * false.
     */
    @NotNull(message = "E_FIELD_MANDATORY")
    @JacksonXmlProperty(localName = "IsEnabled")
    private Boolean enabled;

    /**
     * Optional; with no Filter element the field stays null and is not written back.
     */
    @JacksonXmlProperty(localName = "Filter")
    private GeneralFilter filter;

    /**
     * NotNull only checks that the nested object is present. Its own contents are not validated
     * through this constraint.
     */
    @NotNull(message = "E_FIELD_MANDATORY")
    @JacksonXmlProperty(localName = "Destination")
    private PublishDestination destination;

    @NotNull(message = "E_FIELD_MANDATORY")
    @JacksonXmlProperty(localName = "Schedule")
    private Schedule schedule;

    /**
     * "All" or "Current", kept as given.
     */
    @NotNull(message = "E_FIELD_MANDATORY")
    @JacksonXmlProperty(localName = "IncludedObjectVersions")
    private String includedObjectVersions;

    /**
     * Field elements sit inside an OptionalFields wrapper.
     */
    @JacksonXmlElementWrapper(localName = "OptionalFields")
    @JacksonXmlProperty(localName = "Field")
    private List<String> optionalFields;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the boxed value, which can be null on an object that was never validated.
     */
    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public GeneralFilter getFilter() {
        return filter;
    }

    public void setFilter(GeneralFilter filter) {
        this.filter = filter;
    }

    public PublishDestination getDestination() {
        return destination;
    }

    public void setDestination(PublishDestination destination) {
        this.destination = destination;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public void setSchedule(Schedule schedule) {
        this.schedule = schedule;
    }

    public String getIncludedObjectVersions() {
        return includedObjectVersions;
    }

    public void setIncludedObjectVersions(String includedObjectVersions) {
        this.includedObjectVersions = includedObjectVersions;
    }

    public List<String> getOptionalFields() {
        return optionalFields;
    }

    /**
     * The list is stored as passed, so later changes made by the caller show through the getter.
     */
    public void setOptionalFields(List<String> optionalFields) {
        this.optionalFields = optionalFields;
    }
}
