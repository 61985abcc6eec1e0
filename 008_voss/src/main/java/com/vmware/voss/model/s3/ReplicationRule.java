package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import javax.validation.constraints.NotNull;

/**
 * One rule of a replication configuration. Null fields are omitted, so a rule without prefix,
 * priority, filter or delete-marker replication writes none of those elements.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ReplicationRule {

    @JacksonXmlProperty(localName = "ID")
    private String id;

    /**
     * Boxed, so an absent Priority stays null and is not sent to the backend.
     */
    @JacksonXmlProperty(localName = "Priority")
    private Integer priority;

    /**
     * Kept as a free string, for example "Enabled" or "Disabled".
     */
    @NotNull(message = "E_FIELD_MANDATORY")
    @JacksonXmlProperty(localName = "Status")
    private String status;

    @JacksonXmlProperty(localName = "Filter")
    private GeneralFilter filter;

    @JacksonXmlProperty(localName = "Prefix")
    private String prefix;

    @NotNull(message = "E_FIELD_MANDATORY")
    @JacksonXmlProperty(localName = "Destination")
    private Destination destination;

    @JacksonXmlProperty(localName = "DeleteMarkerReplication")
    private DeleteMarkerReplication deleteMarkerReplication;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public GeneralFilter getFilter() {
        return filter;
    }

    public void setFilter(GeneralFilter filter) {
        this.filter = filter;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public Destination getDestination() {
        return destination;
    }

    public void setDestination(Destination destination) {
        this.destination = destination;
    }

    public DeleteMarkerReplication getDeleteMarkerReplication() {
        return deleteMarkerReplication;
    }

    public void setDeleteMarkerReplication(DeleteMarkerReplication deleteMarkerReplication) {
        this.deleteMarkerReplication = deleteMarkerReplication;
    }
}
