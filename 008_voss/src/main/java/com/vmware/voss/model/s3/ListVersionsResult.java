package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.vmware.voss.databind.ListVersionsResultSerializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The S3 object version listing. Writing is done by {@link ListVersionsResultSerializer}, which
 * puts versions and delete markers in list order under their own element names.
 */
@JsonSerialize(using = ListVersionsResultSerializer.class)
@JacksonXmlRootElement(localName = "ListVersionsResult")
public class ListVersionsResult {

    @JacksonXmlProperty(localName = "Name")
    private String name;

    @JacksonXmlProperty(localName = "Prefix")
    private String prefix;

    @JacksonXmlProperty(localName = "KeyMarker")
    private String keyMarker;

    @JacksonXmlProperty(localName = "VersionIdMarker")
    private String versionIdMarker;

    @JacksonXmlProperty(localName = "NextKeyMarker")
    private String nextKeyMarker;

    @JacksonXmlProperty(localName = "NextVersionIdMarker")
    private String nextVersionIdMarker;

    @JacksonXmlProperty(localName = "MaxKeys")
    private int maxKeys;

    @JacksonXmlProperty(localName = "IsTruncated")
    private boolean truncated;

    @JacksonXmlProperty(localName = "CommonPrefixes")
    @JacksonXmlElementWrapper(useWrapping = false)
    private List<CommonPrefixes> commonPrefixes;

    private List<VersionSummary> versionSummaries;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getKeyMarker() {
        return keyMarker;
    }

    public void setKeyMarker(String keyMarker) {
        this.keyMarker = keyMarker;
    }

    public String getVersionIdMarker() {
        return versionIdMarker;
    }

    public void setVersionIdMarker(String versionIdMarker) {
        this.versionIdMarker = versionIdMarker;
    }

    public String getNextKeyMarker() {
        return nextKeyMarker;
    }

    public void setNextKeyMarker(String nextKeyMarker) {
        this.nextKeyMarker = nextKeyMarker;
    }

    public String getNextVersionIdMarker() {
        return nextVersionIdMarker;
    }

    public void setNextVersionIdMarker(String nextVersionIdMarker) {
        this.nextVersionIdMarker = nextVersionIdMarker;
    }

    public int getMaxKeys() {
        return maxKeys;
    }

    public void setMaxKeys(int maxKeys) {
        this.maxKeys = maxKeys;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public void setTruncated(boolean truncated) {
        this.truncated = truncated;
    }

    public List<CommonPrefixes> getCommonPrefixes() {
        return commonPrefixes;
    }

    public void setCommonPrefixes(List<CommonPrefixes> commonPrefixes) {
        this.commonPrefixes = commonPrefixes;
    }

    /**
     * Never returns null. An empty list is created and stored on first access, so pages can be
     * appended to it.
     */
    public List<VersionSummary> getVersionSummaries() {
        if (versionSummaries == null) {
            versionSummaries = new ArrayList<>();
        }
        return versionSummaries;
    }

    public void setVersionSummaries(List<VersionSummary> versionSummaries) {
        this.versionSummaries = versionSummaries;
    }

    /**
     * What a version and a delete marker have in common. The tenant is filled in only for the JSON
     * listing and is left out when null.
     */
    public abstract static class VersionSummary extends ObjectRef {

        @JacksonXmlProperty(localName = "IsLatest")
        private boolean latest;

        // The 'Z' is a literal, so the text is UTC only when the mapper formats in UTC (the
        // default).
        @JacksonXmlProperty(localName = "LastModified")
        @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        private Date lastModified;

        @JacksonXmlProperty(localName = "Owner")
        private Owner owner;

        @JsonInclude(JsonInclude.Include.NON_NULL)
        private String tenant;

        public boolean isLatest() {
            return latest;
        }

        public void setLatest(boolean latest) {
            this.latest = latest;
        }

        public Date getLastModified() {
            return lastModified;
        }

        public void setLastModified(Date lastModified) {
            this.lastModified = lastModified;
        }

        public Owner getOwner() {
            return owner;
        }

        public void setOwner(Owner owner) {
            this.owner = owner;
        }

        public String getTenant() {
            return tenant;
        }

        public void setTenant(String tenant) {
            this.tenant = tenant;
        }

        /**
         * Told apart by subclass: a delete marker returns true, a version false.
         */
        public abstract boolean isDeleteMarker();
    }
}
