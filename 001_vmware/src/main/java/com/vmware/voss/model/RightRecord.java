/*
 * Plain bean whose five fields are all marked as XML attributes, so the XML mapper reads them from
 * attributes of each record element. The JSON mapper does not use this flag and writes the same
 * fields as ordinary keys.
 */
package com.vmware.voss.model;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * One row of the vCloud admin rights query. The query result carries the values as XML
 * attributes; the list API returns them as JSON.
 */
public class RightRecord {

    /**
     * Without isAttribute, the XML mapper would look for child elements and leave these fields
     * null when it reads the query result.
     */
    @JacksonXmlProperty(isAttribute = true)
    private String name;

    @JacksonXmlProperty(isAttribute = true)
    private String description;

    @JacksonXmlProperty(isAttribute = true)
    private String category;

    @JacksonXmlProperty(isAttribute = true)
    private String bundleKey;

    /**
     * Kept as the raw attribute string; nothing in this class parses or resolves it.
     */
    @JacksonXmlProperty(isAttribute = true)
    private String href;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getBundleKey() {
        return bundleKey;
    }

    public void setBundleKey(String bundleKey) {
        this.bundleKey = bundleKey;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }
}
