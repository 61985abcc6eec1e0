package com.vmware.voss.data.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.commons.lang3.StringUtils;

/**
 * A system-wide setting stored as text under a unique key. The key is the primary key, so saving
 * a new instance for an existing key replaces its value.
 */
@Entity
@Table(name = "system_config")
public class SystemConfig {

    @Id
    @Column(name = "key")
    private String key;

    @Column(name = "value", columnDefinition = "text")
    private String value;

    public SystemConfig() {
    }

    public SystemConfig(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Splits the value around the given regular expression, e.g. "\\|" for "|". A blank value
     * gives an empty list.
     */
    public List<String> toValueList(String delimiter) {
        if (StringUtils.isBlank(value)) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(value.split(delimiter)));
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
