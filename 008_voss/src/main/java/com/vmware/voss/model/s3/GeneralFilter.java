package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The Filter of a lifecycle, replication, metrics, analytics or inventory configuration. At most
 * one of Prefix, Tag and And is meant to be set; parts that are null are left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GeneralFilter {

    @JacksonXmlProperty(localName = "Prefix")
    private String prefix;

    @JacksonXmlProperty(localName = "Tag")
    private Tag tag;

    @JacksonXmlProperty(localName = "And")
    private And and;

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public Tag getTag() {
        return tag;
    }

    public void setTag(Tag tag) {
        this.tag = tag;
    }

    public And getAnd() {
        return and;
    }

    public void setAnd(And and) {
        this.and = and;
    }

    /**
     * A conjunction of an optional prefix and any number of tags, written as repeated Tag
     * elements directly inside And.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class And {

        @JacksonXmlProperty(localName = "Prefix")
        private String prefix;

        @JacksonXmlProperty(localName = "Tag")
        @JacksonXmlElementWrapper(useWrapping = false)
        private List<Tag> tags = new ArrayList<>();

        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        public List<Tag> getTags() {
            return tags;
        }

        public void setTags(List<Tag> tags) {
            this.tags = tags;
        }
    }
}
