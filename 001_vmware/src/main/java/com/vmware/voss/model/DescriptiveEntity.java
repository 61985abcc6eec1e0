/*
 * Carries one value with the text shown for it; it is built empty for JSON binding or from the
 * value alone, and the display name and description are set afterwards.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A selectable constant for the UI: its value plus a localized display name and description.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DescriptiveEntity {

    private String value;
    private String displayName;
    private String description;

    public DescriptiveEntity() {
    }

    /**
     * Display name and description stay null here, so the NON_NULL rule keeps them out of the JSON
     * until they are set.
     */
    public DescriptiveEntity(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
