/*
 * Carries the parameters of an object copy: source bucket, key and version, destination bucket and
 * key, encryption on each side, destination ACL, overwrite and metadata-update flags, replacement
 * metadata and tag maps, requester-pays, storage class, redirect location and object-lock
 * settings. Beyond storing values it does only two things: the source key is returned through
 * UriHelper.decode, and the conditional-request settings are created on first read. Callers fill
 * it through setters, and because no field depends on another they can be set in any order.
 */
package com.vmware.voss.model.s3;

import com.vmware.voss.model.ConditionalRequestsConfig;
import com.vmware.voss.model.OseObjectMetadata;
import com.vmware.voss.util.UriHelper;

import java.util.Date;
import java.util.Map;

public class CopyRequest {

    private String sourceBucket;
    private String sourceObject;
    private boolean metadataUpdate;
    private ObjectEncryptionConfig sourceEncoding;

    private String destinationBucket;
    /**
     * Starts false, so the copy is not flagged for a new version unless a caller sets it.
     */
    private boolean createObjectAsNewVersion = false;
    private String destinationObject;
    private ObjectEncryptionConfig destinationEncoding;
    private AclSetting destinationAclSetting;
    private boolean overwrite;
    /**
     * Nothing here ties this flag to newMetaMap, which stays null until set, so a true flag does
     * not by itself supply any metadata; replaceTag and newTagMap behave the same way.
     */
    private boolean replaceMeta;
    private Map<String, String> newMetaMap;
    private boolean replaceTag;
    private Map<String, String> newTagMap;

    /**
     * sourceVersionId and versionId are independent fields; both start null and neither is derived
     * from the other.
     */
    private String sourceVersionId;
    private String versionId;
    /**
     * The field carries the "is" prefix, but its accessors are isRequesterPays and
     * setRequesterPays, so the bean property is requesterPays.
     */
    private boolean isRequesterPays = false;
    private OseObjectMetadata objectMetadata;
    /**
     * Null only until getConditionalConfig is first called, or after setConditionalConfig(null).
     */
    private ConditionalRequestsConfig conditionalConfig;
    private String storageClass;
    private String websiteRedirectLocation;
    private String objectLockLegalHoldStatus;
    private String objectLockMode;
    /**
     * The setter stores the caller's Date instance and the getter returns that same instance, so
     * changing it outside also changes this request.
     */
    private Date objectLockRetainUntilDate;

    public String getSourceBucket() {
        return sourceBucket;
    }

    public void setSourceBucket(String sourceBucket) {
        this.sourceBucket = sourceBucket;
    }

    /**
     * The stored key is passed through UriHelper.decode on every read, so callers get the decoded
     * form while the raw value stays in the field; the destination key, by contrast, is returned
     * exactly as stored.
     */
    public String getSourceObject() {
        return UriHelper.decode(sourceObject);
    }

    public void setSourceObject(String sourceObject) {
        this.sourceObject = sourceObject;
    }

    public boolean isMetadataUpdate() {
        return metadataUpdate;
    }

    public void setMetadataUpdate(boolean metadataUpdate) {
        this.metadataUpdate = metadataUpdate;
    }

    public ObjectEncryptionConfig getSourceEncoding() {
        return sourceEncoding;
    }

    public void setSourceEncoding(ObjectEncryptionConfig sourceEncoding) {
        this.sourceEncoding = sourceEncoding;
    }

    public String getDestinationBucket() {
        return destinationBucket;
    }

    public void setDestinationBucket(String destinationBucket) {
        this.destinationBucket = destinationBucket;
    }

    public String getDestinationObject() {
        return destinationObject;
    }

    public void setDestinationObject(String destinationObject) {
        this.destinationObject = destinationObject;
    }

    public ObjectEncryptionConfig getDestinationEncoding() {
        return destinationEncoding;
    }

    public void setDestinationEncoding(ObjectEncryptionConfig destinationEncoding) {
        this.destinationEncoding = destinationEncoding;
    }

    public AclSetting getDestinationAclSetting() {
        return destinationAclSetting;
    }

    public void setDestinationAclSetting(AclSetting destinationAclSetting) {
        this.destinationAclSetting = destinationAclSetting;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public boolean isReplaceMeta() {
        return replaceMeta;
    }

    public void setReplaceMeta(boolean replaceMeta) {
        this.replaceMeta = replaceMeta;
    }

    public Map<String, String> getNewMetaMap() {
        return newMetaMap;
    }

    public void setNewMetaMap(Map<String, String> newMetaMap) {
        this.newMetaMap = newMetaMap;
    }

    public boolean isReplaceTag() {
        return replaceTag;
    }

    public void setReplaceTag(boolean replaceTag) {
        this.replaceTag = replaceTag;
    }

    public Map<String, String> getNewTagMap() {
        return newTagMap;
    }

    public void setNewTagMap(Map<String, String> newTagMap) {
        this.newTagMap = newTagMap;
    }

    public String getSourceVersionId() {
        return sourceVersionId;
    }

    public void setSourceVersionId(String sourceVersionId) {
        this.sourceVersionId = sourceVersionId;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public boolean isCreateObjectAsNewVersion() {
        return createObjectAsNewVersion;
    }

    public void setCreateObjectAsNewVersion(boolean createObjectAsNewVersion) {
        this.createObjectAsNewVersion = createObjectAsNewVersion;
    }

    public boolean isRequesterPays() {
        return isRequesterPays;
    }

    /**
     * The parameter name differs from the field name, so the assignment reaches the field without
     * "this".
     */
    public void setRequesterPays(boolean requesterPays) {
        isRequesterPays = requesterPays;
    }

    public OseObjectMetadata getObjectMetadata() {
        return objectMetadata;
    }

    public void setObjectMetadata(OseObjectMetadata objectMetadata) {
        this.objectMetadata = objectMetadata;
    }

    /**
     * Creates an empty ConditionalRequestsConfig on first read and keeps it, so this never returns
     * null and repeated calls return the same instance, which callers can change in place.
     */
    public ConditionalRequestsConfig getConditionalConfig() {
        if (conditionalConfig == null) {
            conditionalConfig = new ConditionalRequestsConfig();
        }
        return conditionalConfig;
    }

    public void setConditionalConfig(ConditionalRequestsConfig conditionalConfig) {
        this.conditionalConfig = conditionalConfig;
    }

    public String getStorageClass() {
        return storageClass;
    }

    public void setStorageClass(String storageClass) {
        this.storageClass = storageClass;
    }

    public String getWebsiteRedirectLocation() {
        return websiteRedirectLocation;
    }

    public void setWebsiteRedirectLocation(String websiteRedirectLocation) {
        this.websiteRedirectLocation = websiteRedirectLocation;
    }

    public String getObjectLockLegalHoldStatus() {
        return objectLockLegalHoldStatus;
    }

    public void setObjectLockLegalHoldStatus(String objectLockLegalHoldStatus) {
        this.objectLockLegalHoldStatus = objectLockLegalHoldStatus;
    }

    public String getObjectLockMode() {
        return objectLockMode;
    }

    public void setObjectLockMode(String objectLockMode) {
        this.objectLockMode = objectLockMode;
    }

    public Date getObjectLockRetainUntilDate() {
        return objectLockRetainUntilDate;
    }

    public void setObjectLockRetainUntilDate(Date objectLockRetainUntilDate) {
        this.objectLockRetainUntilDate = objectLockRetainUntilDate;
    }
}
