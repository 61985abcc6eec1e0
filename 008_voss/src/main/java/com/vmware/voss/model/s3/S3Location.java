/*
 * Target location for restored output, naming a required bucket and prefix plus optional access,
 * encryption, storage class, tagging and metadata settings. Bean validation reports
 * E_FIELD_MANDATORY when the bucket name or prefix is missing. The two list fields are wrapped, so
 * their entries sit inside one enclosing element each. Null fields are omitted on output, and the
 * getters return lists as stored, so they may be null.
 */
package com.vmware.voss.model.s3;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

import javax.validation.constraints.NotNull;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class S3Location {
    /**
     * Wrapped list: each Grant element sits inside a single AccessControlList element, unlike the
     * unwrapped lists elsewhere in this package.
     */
    @JacksonXmlElementWrapper(localName = "AccessControlList")
    @JacksonXmlProperty(localName = "Grant")
    private List<Grant> grants;

    @NotNull(message = "E_FIELD_MANDATORY")
    @JacksonXmlProperty(localName = "BucketName")
    private String bucketName;

    /**
     * A canned ACL and explicit grants can both be set; nothing here makes them exclusive or
     * decides which one wins.
     */
    @JacksonXmlProperty(localName = "CannedACL")
    private String cannedACL;

    @JacksonXmlProperty(localName = "Encryption")
    private RestoreObjectEncryption encryption;

    /**
     * NotNull checks only that the element is present, not what it contains.
     */
    @NotNull(message = "E_FIELD_MANDATORY")
    @JacksonXmlProperty(localName = "Prefix")
    private String prefix;

    @JacksonXmlProperty(localName = "StorageClass")
    private String storageClass;

    @JacksonXmlProperty(localName = "Tagging")
    private Tagging tagging;

    /**
     * Wrapped list: each MetadataEntry element sits inside a single UserMetadata element.
     */
    @JacksonXmlElementWrapper(localName = "UserMetadata")
    @JacksonXmlProperty(localName = "MetadataEntry")
    private List<MetadataEntry> userMetadata;

    public List<Grant> getGrants() {
        return grants;
    }

    public void setGrants(List<Grant> grants) {
        this.grants = grants;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getCannedACL() {
        return cannedACL;
    }

    public void setCannedACL(String cannedACL) {
        this.cannedACL = cannedACL;
    }

    public RestoreObjectEncryption getEncryption() {
        return encryption;
    }

    public void setEncryption(RestoreObjectEncryption encryption) {
        this.encryption = encryption;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getStorageClass() {
        return storageClass;
    }

    public void setStorageClass(String storageClass) {
        this.storageClass = storageClass;
    }

    public Tagging getTagging() {
        return tagging;
    }

    public void setTagging(Tagging tagging) {
        this.tagging = tagging;
    }

    public List<MetadataEntry> getUserMetadata() {
        return userMetadata;
    }

    public void setUserMetadata(List<MetadataEntry> userMetadata) {
        this.userMetadata = userMetadata;
    }
}
