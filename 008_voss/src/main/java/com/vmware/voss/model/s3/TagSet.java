/*
 * Holds the tags of a TagSet, which Jackson reads and writes as Tag elements in the same namespace
 * that Tag uses for its own fields.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

/**
 * A TagSet: its tags are repeated Tag elements directly inside it.
 */
public class TagSet {

    @JacksonXmlProperty(localName = "Tag", namespace = "http://s3.amazonaws.com/doc/2006-03-01/")
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<Tag> tags;

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }
}
