package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import javax.validation.constraints.NotNull;

/**
 * Adds the queue ARN to the fields of the base notification configuration.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class QueueConfiguration extends NotificationConfiguration {

    @NotNull(message = "E_FIELD_MANDATORY")
    @JacksonXmlProperty(localName = "Queue")
    private String queue;

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }
}
