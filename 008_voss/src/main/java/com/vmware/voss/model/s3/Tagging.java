/*
 * Tag sets for a bucket or object, read and written with both the root and its TagSet elements in
 * the S3 document namespace.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.List;

import javax.validation.constraints.NotNull;

@JacksonXmlRootElement(namespace = "http://s3.amazonaws.com/doc/2006-03-01/")
public class Tagging {
    /**
     * TagSet elements repeat without a wrapper; a missing list fails validation with
     * E_FIELD_MANDATORY, while an empty one passes.
     */
    @NotNull(message = "E_FIELD_MANDATORY")
    @JacksonXmlProperty(localName = "TagSet", namespace = "http://s3.amazonaws.com/doc/2006-03-01/")
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<TagSet> tagSets;

    /**
     * JsonIgnore keeps the version id out of the XML, so it travels only in memory alongside the
     * tags.
     */
    @JsonIgnore
    private String versionId;


    public List<TagSet> getTagSets() {
        return tagSets;
    }

    public void setTagSets(List<TagSet> tagSets) {
        this.tagSets = tagSets;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }
}
