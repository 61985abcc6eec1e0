package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.Set;

import javax.validation.constraints.NotNull;

/**
 * Fields shared by the topic, queue and cloud function configurations of a bucket notification.
 * Null fields are omitted.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class NotificationConfiguration {

    /**
     * The key the configuration is stored under in the SDK, so ids should be unique across all
     * configuration kinds of a bucket.
     */
    @JacksonXmlProperty(localName = "Id")
    private String id;

    /**
     * Event names such as "s3:ObjectCreated:*", repeated as Event elements with no wrapper. Not
     * created on read, so callers adding events must set a set first.
     */
    @NotNull(message = "E_FIELD_MANDATORY")
    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "Event")
    private Set<String> events;

    @JacksonXmlProperty(localName = "Filter")
    private NotificationConfigurationFilter filter;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Set<String> getEvents() {
        return events;
    }

    /**
     * Keeps the given set itself, without copying it.
     */
    public void setEvents(Set<String> events) {
        this.events = events;
    }

    public NotificationConfigurationFilter getFilter() {
        return filter;
    }

    public void setFilter(NotificationConfigurationFilter filter) {
        this.filter = filter;
    }
}
